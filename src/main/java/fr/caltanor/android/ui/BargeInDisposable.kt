/*
 * Compose effect cleanup that, on dispose, first ends the barge-in detector's session and then
 * switches the speaker's communication mode off.
 */
package fr.caltanor.android.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.caltanor.android.voice.BargeInDetector
import fr.caltanor.android.voice.Speaker

class BargeInDisposable(
    private val bargeIn: BargeInDetector,
    private val speaker: Speaker,
) : DisposableEffectResult {
    override fun dispose() {
        bargeIn.endSession()
        speaker.setCommunication(false)
    }
}
