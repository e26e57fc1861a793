package fr.caltanor.android.voice

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * # Détection du barge-in (interruption)
 *
 * Pendant que Caltanor parle, ce détecteur surveille le micro et signale dès qu'on se met
 * à parler, afin de couper le discours. Il s'appuie sur l'annulation d'écho acoustique
 * (AEC) et sur la mesure du niveau audio.
 *
 * Il possède son propre `AudioRecord` (source [MediaRecorder.AudioSource.VOICE_COMMUNICATION])
 * et y branche un [AcousticEchoCanceler] ; sans AEC, l'écoute ne démarre pas.
 *
 * **Engagement best-effort** (`start`) : sans permission, sans AEC ou si le micro ne
 * démarre pas, rien ne démarre et `start` renvoie `false`.
 */
class BargeInDetector(
    private val context: Context,
    private val onSpeech: () -> Unit,
) {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("caltanor.voice", Context.MODE_PRIVATE)

    /**
     * Mode audio en vigueur avant [beginSession], le temps de la session. Non nul ⇔ une
     * session (et donc le mode communication + routage) est engagée ; [endSession] n'agit
     * que dans ce cas, ce qui rend l'appel idempotent et sans effet quand le barge-in est
     * inopérant.
     */
    private var savedMode: Int? = null

    /** L'appareil a-t-il l'annulation d'écho ? Sans elle, pas de barge-in. */
    val supported: Boolean get() = AcousticEchoCanceler.isAvailable()

    /** Préférence « couper la parole en parlant » (activée par défaut). */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    private val available: Boolean get() = enabled && supported

    /**
     * Engage une session d'échange vocale : bascule le mode audio en
     * [AudioManager.MODE_IN_COMMUNICATION] et route la lecture sur le casque ou le
     * haut-parleur intégré.
     *
     * No-op quand le barge-in est inopérant (désactivé ou AEC absente) ou qu'une session
     * est déjà engagée.
     */
    fun beginSession() {
        // A second call while a session is open returns early, so savedMode keeps the mode from
        // before the first call and endSession restores that one.
        if (!available || savedMode != null) return
        savedMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Préfère un casque (filaire, USB ou Bluetooth) s'il est branché ; sinon le
            // haut-parleur intégré.
            val devices = audio.availableCommunicationDevices
            // A headset wins over the built-in speaker; if neither is among the communication
            // devices, routing is left as the system chose.
            val target = devices.firstOrNull { it.type in HEADSETS }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (target != null) audio.setCommunicationDevice(target)
        } else {
            // Before Android S, speakerphone is forced only when no wired or SCO headset is on,
            // but endSession always turns it off.
            if (!headsetOn()) setSpeakerphone(true)
        }
    }

    /**
     * Termine une session d'échange vocale : restaure le routage puis le mode audio engagés
     * par [beginSession]. Idempotent : sans session engagée, ne fait rien.
     */
    fun endSession() {
        // The capture thread is stopped before routing and mode are restored.
        stop()
        val restore = savedMode ?: return
        // Cleared before restoring, so a repeated call returns at the line above.
        savedMode = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice()
        } else {
            setSpeakerphone(false)
        }
        audio.mode = restore
    }

    @Suppress("DEPRECATION")
    private fun headsetOn(): Boolean = audio.isWiredHeadsetOn || audio.isBluetoothScoOn

    @Suppress("DEPRECATION")
    private fun setSpeakerphone(on: Boolean) {
        audio.isSpeakerphoneOn = on
    }

    /**
     * Engage la surveillance micro. Idempotent (déjà démarré → `true`). Vrai uniquement si
     * l'écoute tourne réellement : AEC disponible, permission micro accordée, périphérique
     * d'entrée créé par le système. Faux sinon.
     */
    fun start(): Boolean {
        if (running) return true
        // After a detection the loop sets running to false but leaves thread set; this joins that
        // finished thread before a new recorder is opened.
        stop()
        if (!available) return false
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return false

        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the rate or format is unsupported.
        if (minBuffer <= 0) return false
        // The buffer size is in bytes: FRAME * 8 = 2560 bytes = 1280 samples, or 80 ms at 16 kHz.
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, FRAME * 8),
            )
        }.getOrNull() ?: return false
        // The constructor can succeed yet leave the recorder uninitialized; it is released so the
        // native resources are freed.
        if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); return false }

        val echo = runCatching {
            AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
        }.getOrNull()
        // create returns null when no echo canceler can attach to this session, and there is no
        // barge-in without one.
        if (echo == null) { record.release(); return false }

        // Le filtre anti-bruit est un bonus : son absence ne bloque pas le barge-in.
        val noise = if (NoiseSuppressor.isAvailable()) {
            runCatching { NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        } else null

        // A throw is ignored here; the recording state below decides success.
        runCatching { record.startRecording() }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            echo.release(); noise?.release(); record.release(); return false
        }

        // Set before the thread starts, otherwise the loop could see false and exit at once.
        running = true
        thread = Thread({ listen(record, echo, noise) }, "barge-in").also { it.start() }
        return true
    }

    /** Arrête la surveillance et libère le thread. Idempotent. */
    fun stop() {
        if (!running && thread == null) return
        running = false
        // The wait is capped at 300 ms; a thread still blocked in read finishes and frees its own
        // resources later.
        thread?.join(JOIN_MS)
        thread = null
    }

    /**
     * Written by the caller and by the capture thread.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /** Boucle de capture : cadre, mesure le niveau, détecte la prise de parole, se relâche. */
    private fun listen(record: AudioRecord, echo: AcousticEchoCanceler, noise: NoiseSuppressor?) {
        val vad = VoiceActivity()
        val buf = ShortArray(FRAME)
        var fired = false
        try {
            // One detection per start: the loop ends on the first one.
            while (running && !fired) {
                val read = record.read(buf, 0, buf.size)
                if (read <= 0) break
                // 320 samples × 1000 / 16000 = 20 ms.
                fired = vad.feed(VoiceActivity.rmsDb(buf, read), read * 1000 / SAMPLE_RATE)
            }
        } catch (e: Exception) {
            Log.w(TAG, "barge-in capture failed", e)
        } finally {
            // From here on the capture thread owns the recorder and effects and releases them on
            // every exit path.
            runCatching { record.stop() }
            echo.release()
            noise?.release()
            record.release()
        }
        if (fired && running) {      // ignore la détection si stop() a été appelé entre-temps
            running = false
            main.post { onSpeech() }
        }
    }

    companion object {
        private const val TAG = "BargeIn"
        private const val KEY_ENABLED = "bargeIn"
        private const val SAMPLE_RATE = 16_000
        private const val FRAME = 320             // 20 ms à 16 kHz
        private const val JOIN_MS = 300L          // laisse le thread sortir avant relance

        /** Types « casque » préférés au haut-parleur intégré en session d'échange vocale. */
        private val HEADSETS = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
        )
    }
}
