/*
 * Looks up the voice at an index in items and returns contentType applied to it, which may be
 * null.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.voice.SpeechText

internal class VoicePickerTypeAt(
    private val contentType: (SpeechText.VoiceInfo) -> Any?,
    private val items: List<SpeechText.VoiceInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
