/*
 * Draws one tappable entry for the voice at an index. Tapping asks the speaker to select that
 * voice by its name.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import fr.caltanor.android.voice.Speaker
import fr.caltanor.android.voice.SpeechText

internal class VoicePickerVoiceRow(
    private val items: List<SpeechText.VoiceInfo>,
    private val tts: Speaker,
    private val voiceName: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val voice = items[index]
        TextButton(onClick = { tts.selectVoice(voice.name) }) {
            // Reading voiceName.value during composition subscribes this row to that state, so a
            // new selection recomposes it and moves the marker.
            val picked = voice.name == voiceName.value
            Text(
                text = (if (picked) "● " else "") + SpeechText.label(voice),
                fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
