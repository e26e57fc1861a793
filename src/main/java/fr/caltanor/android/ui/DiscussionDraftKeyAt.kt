/*
 * Looks up the draft at an index in items and returns key applied to it.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.Draft

internal class DiscussionDraftKeyAt(
    private val key: (Draft) -> Any,
    private val items: List<Draft>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
