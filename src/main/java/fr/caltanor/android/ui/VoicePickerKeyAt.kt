/*
 * Looks up the voice at an index in items and returns key applied to it.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.voice.SpeechText

internal class VoicePickerKeyAt(
    private val key: (SpeechText.VoiceInfo) -> Any,
    private val items: List<SpeechText.VoiceInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
