/*
 * On dispose, destroys the voice input if present; a null input does nothing.
 */
package fr.caltanor.android.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.caltanor.android.voice.VoiceInput

class VoiceDisposable(private val voice: VoiceInput?) : DisposableEffectResult {
    override fun dispose() {
        voice?.destroy()
    }
}
