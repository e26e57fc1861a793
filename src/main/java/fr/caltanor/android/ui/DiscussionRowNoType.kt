/*
 * Maps every item to null, whatever it is, ignoring its value.
 */
package fr.caltanor.android.ui

internal object DiscussionRowNoType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
