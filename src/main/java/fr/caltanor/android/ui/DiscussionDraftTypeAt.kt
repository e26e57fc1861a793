/*
 * Looks up the draft at an index and returns contentType applied to it, possibly null.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.Draft

internal class DiscussionDraftTypeAt(
    private val contentType: (Draft) -> Any?,
    private val items: List<Draft>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
