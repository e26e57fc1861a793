/*
 * Wraps a platform SpeechRecognizer for one-shot dictation. start sends a free-form recognition
 * intent in the given language, and the listener set at construction turns each outcome into one
 * of two callbacks: the recognized text goes to onText, and a French message for the user goes to
 * onError. afterPermission only holds an action for a caller to run later; nothing in this class
 * reads it. stop ends listening early, and destroy releases the recognizer.
 */
package fr.caltanor.android.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Dictée (SpeechRecognizer) : le texte reconnu part vers [onText], un échec vers [onError].
 */
class VoiceInput(
    context: Context,
    private val onText: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(context)

    /** L'action à reprendre une fois le micro autorisé (voir ensureMicThen). */
    var afterPermission: (() -> Unit)? = null

    init {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                // Only the first candidate is kept. A missing list or an empty list gives null,
                // and the blank check below treats that as speech that was not understood.
                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (text.isNullOrBlank()) onError("Rien n'a été compris.") else onText(text)
            }

            override fun onError(error: Int) = onError(
                when (error) {
                    // No match and a speech timeout share the message used for an empty result, so
                    // all three cases look the same to the user.
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Rien n'a été compris."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Le micro n'est pas autorisé."
                    else -> "Reconnaissance vocale indisponible (erreur $error)."
                },
            )

            // The remaining callbacks exist only to satisfy the interface. Partial results are
            // ignored, so onText receives only final text.
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    /** Écoute une phrase dans la langue [language] (celle du PC). */
    fun start(language: String) {
        // The language string is passed unchanged as the recognizer's language extra.
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language),
        )
    }

    fun stop() = recognizer.stopListening()

    fun destroy() = recognizer.destroy()
}
