package fr.caltanor.android.voice

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import fr.caltanor.android.data.ChatMessage
import java.util.Locale

/**
 * Lecture à voix haute (TextToSpeech) : les réponses de l'atelier affiché, au fil du direct,
 * et les textes que la vue générée demande de dire.
 */
class Speaker(context: Context) {
    private val prefs = context.getSharedPreferences("caltanor.voice", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private val tts = TextToSpeech(context.applicationContext) { status -> onInit(status) }
    private var ready = false
    private var language = "fr"

    /** L'atelier affiché : seules ses réponses sont lues. */
    var workspaceId: String? = null

    private val _voices = mutableStateOf(emptyList<SpeechText.VoiceInfo>())
    /** Les voix de la langue courante, pour le choix de la voix. */
    val voices: State<List<SpeechText.VoiceInfo>> get() = _voices

    private val _voiceName = mutableStateOf(prefs.getString(KEY_VOICE, null).orEmpty())
    /** Le nom de la voix en usage. */
    val voiceName: State<String> get() = _voiceName

    private val _speaking = mutableStateOf(false)
    /** Vrai tant qu'un énoncé est en file ou en cours. */
    val speaking: State<Boolean> get() = _speaking

    // The stream being read: its text so far, how much of it is spoken, and a stream cut short.
    private var streamId: String? = null
    private val stream = StringBuilder()
    private var spokenUpTo = 0
    private var silenced: String? = null
    private var utterances = 0

    private fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (!ready) return
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                main.post { _speaking.value = true }
            }

            override fun onDone(utteranceId: String) = finished(utteranceId)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finished(utteranceId)
        })
        applyVoice()
    }

    /** La file est vide quand le dernier énoncé demandé se termine. */
    private fun finished(utteranceId: String) {
        main.post { if (utteranceId == "u$utterances") _speaking.value = false }
    }

    fun setLanguage(language: String) {
        this.language = language
        applyVoice()
    }

    /** Choisit la voix [name] et s'en souvient. */
    fun selectVoice(name: String) {
        prefs.edit().putString(KEY_VOICE, name).apply()
        _voiceName.value = name
        applyVoice()
    }

    /** La voix retenue, sinon la meilleure de la langue (SpeechText.bestVoice). */
    private fun applyVoice() {
        if (!ready) return
        val locale = Locale.forLanguageTag(language)
        tts.language = locale
        val installed = tts.voices.orEmpty().toList()
        val infos = installed.map(::info).filter { it.language.equals(locale.language, ignoreCase = true) }
        _voices.value = infos.sortedBy(SpeechText::label)
        val picked = infos.firstOrNull { it.name == prefs.getString(KEY_VOICE, null) }
            ?: SpeechText.bestVoice(infos, locale.language)
            ?: return
        _voiceName.value = picked.name
        installed.firstOrNull { it.name == picked.name }?.let { tts.voice = it }
    }

    private fun info(voice: Voice) = SpeechText.VoiceInfo(
        name = voice.name,
        language = voice.locale.language,
        country = voice.locale.country,
        quality = voice.quality,
        needsNetwork = voice.isNetworkConnectionRequired,
        notInstalled = TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED in voice.features.orEmpty(),
        features = voice.features.orEmpty(),
    )

    /** Dit [text] après ce qui est déjà en file. */
    fun say(text: String) {
        SpeechText.speakable(text).takeIf { it.isNotBlank() }?.let(::speak)
    }

    /** Coupe la parole ; le reste du flux en cours ne sera pas lu. */
    fun stop() {
        silenced = streamId
        streamId = null
        stream.setLength(0)
        if (ready) tts.stop()
        _speaking.value = false
    }

    /** Mode communication (échange vocal) : la voix passe par le canal que l'annulation d'écho connaît. */
    fun setCommunication(on: Boolean) {
        if (!ready) return
        val usage = if (on) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_ASSISTANT
        tts.setAudioAttributes(
            AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        )
    }

    /** Un fragment d'une réponse en direct. */
    fun onChunk(workspaceId: String, streamId: String, text: String) {
        if (workspaceId != this.workspaceId || streamId == silenced) return
        follow(streamId)
        stream.append(text)
        speakReady(settled = false)
    }

    /** Le message final d'un flux : on lit ce qui n'a pas encore été dit. */
    fun onFinal(message: ChatMessage) {
        val id = message.streamId ?: return
        if (message.workspaceId != workspaceId || message.fromUser || id == silenced) return
        follow(id)
        stream.setLength(0)
        stream.append(message.text)
        speakReady(settled = true)
        streamId = null
    }

    private fun follow(id: String) {
        if (id == streamId) return
        streamId = id
        stream.setLength(0)
        spokenUpTo = 0
    }

    /** Dit les phrases complètes du flux, par morceaux choisis par SpeechText.utteranceEnd. */
    private fun speakReady(settled: Boolean) {
        while (spokenUpTo < stream.length) {
            val rest = stream.substring(spokenUpTo)
            val end = SpeechText.utteranceEnd(rest, first = spokenUpTo == 0, engineBusy = _speaking.value, settled = settled)
                .takeIf { it > 0 } ?: if (settled) rest.length else return
            spokenUpTo += end
            say(rest.substring(0, end))
        }
    }

    private fun speak(text: String) {
        if (!ready) return
        _speaking.value = true
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "u${++utterances}")
    }

    private companion object {
        const val KEY_VOICE = "voice"
    }
}
