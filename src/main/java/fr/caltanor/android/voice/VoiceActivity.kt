package fr.caltanor.android.voice

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Détecteur de voix minimal : apprend d'abord le bruit de fond, puis signale
 * une parole qui dépasse ce fond assez longtemps.
 */
class VoiceActivity(
    private val marginDb: Double = MARGIN_DB,
    private val minimumDb: Double = MINIMUM_DB,
    private val sustainMs: Int = SUSTAIN_MS,
    private val learnMs: Int = LEARN_MS
) {
    private var floor = Double.NaN
    private var elapsedMs = 0
    private var voiceMs = 0

    /** Retourne vrai seulement si la voix au-dessus du bruit dure assez longtemps. */
    fun feed(db: Double, frameMs: Int): Boolean {
        elapsedMs += frameMs
        // The first frame seeds the floor, so learning starts from a real level.
        if (floor.isNaN()) floor = db
        if (elapsedMs <= learnMs) {
            // Phase d'apprentissage du bruit de fond : rien n'est signalé.
            floor = floor * 0.8 + db * 0.2
            return false
        }
        // A frame counts as voice only if it exceeds both the learned floor plus the margin and
        // the absolute minimum.
        val voiced = db > floor + marginDb && db > minimumDb
        if (voiced) {
            voiceMs += frameMs
        } else {
            // Voice time drains twice as fast as it builds, and the floor only moves outside
            // speech, so speech never raises it.
            voiceMs = max(0, voiceMs - frameMs * 2)
            // Hors parole, le fond suit le niveau mesuré : plus vite à la
            // hausse qu'à la baisse.
            floor = if (db > floor) floor * 0.9 + db * 0.1 else floor * 0.99 + db * 0.01
        }
        // With 20 ms frames, 13 consecutive voiced frames (260 ms) are needed to reach SUSTAIN_MS.
        return voiceMs >= sustainMs
    }

    companion object {
        const val MINIMUM_DB = -45.0
        const val MARGIN_DB = 15.0
        const val SUSTAIN_MS = 250
        const val LEARN_MS = 300
        const val SILENCE_DB = -90.0

        /** Niveau RMS en dB d'échantillons 16 bits, jamais sous [SILENCE_DB]. */
        fun rmsDb(samples: ShortArray, count: Int = samples.size): Double {
            if (count <= 0) return SILENCE_DB
            var sum = 0.0
            for (index in 0 until count) {
                val value = samples[index].toDouble()
                sum += value * value
            }
            // Scaled to full range: a constant amplitude of 3277 gives 0.1, which is -20 dB.
            val rms = sqrt(sum / count) / Short.MAX_VALUE
            return if (rms <= 0.0) SILENCE_DB else max(SILENCE_DB, 20 * log10(rms))
        }
    }
}
