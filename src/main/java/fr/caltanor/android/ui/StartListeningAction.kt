package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.caltanor.android.voice.Speaker
import fr.caltanor.android.voice.VoiceInput

/** Action d'écoute : démarre la reconnaissance vocale via `startListening`. */
fun startListeningAction(
    speaker: Speaker,
    voice: VoiceInput,
    error: MutableState<String?>,
    listening: MutableState<Boolean>,
    language: State<String>,
): () -> Unit = { startListening(speaker, voice, error, listening, language) }
