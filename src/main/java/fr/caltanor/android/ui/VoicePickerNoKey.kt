/*
 * Maps every voice item to null, ignoring the item itself.
 */
package fr.caltanor.android.ui

private object VoicePickerNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
