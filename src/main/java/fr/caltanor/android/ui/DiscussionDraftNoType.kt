/*
 * Maps every draft item to null, ignoring its value entirely.
 */
package fr.caltanor.android.ui

internal object DiscussionDraftNoType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
