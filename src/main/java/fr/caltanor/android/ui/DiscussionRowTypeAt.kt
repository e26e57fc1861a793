/*
 * Looks up the row at an index and returns contentType applied to it, which may be null.
 */
package fr.caltanor.android.ui

internal class DiscussionRowTypeAt(
    private val contentType: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
