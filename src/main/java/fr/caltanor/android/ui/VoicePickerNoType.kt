/*
 * Maps every voice item to null, ignoring the item itself.
 */
package fr.caltanor.android.ui

internal object VoicePickerNoType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
