package fr.caltanor.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.caltanor.android.voice.Speaker
import fr.caltanor.android.voice.VoiceInput

/** Lance [action] si le micro est autorisé ; sinon le demande, et [voice] la reprendra après l'accord. */
fun ensureMicThen(
    voice: VoiceInput,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>,
    action: () -> Unit,
) {
    error.value = null
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        action()
    } else {
        voice.afterPermission = action
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Coupe la lecture puis écoute l'utilisateur dans la langue du PC. */
fun startListening(
    speaker: Speaker,
    voice: VoiceInput,
    error: MutableState<String?>,
    listening: MutableState<Boolean>,
    language: State<String>,
) {
    speaker.stop()
    error.value = null
    listening.value = true
    voice.start(language.value)
}
