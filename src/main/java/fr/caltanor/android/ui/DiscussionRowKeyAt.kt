/*
 * Looks up the row at an index in items and returns key applied to it.
 */
package fr.caltanor.android.ui

internal class DiscussionRowKeyAt(
    private val key: (ChatRow) -> Any,
    private val items: List<ChatRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
