/*
 * Exercises speech features through Robolectric shadows. The SpeechRecognizer shadow feeds
 * dictation results, and the TextToSpeech shadow records spoken pieces and the current voice. The
 * AudioRecord and AudioEffect shadows supply microphone samples and an echo canceller. Tests that
 * check speech first call onInit with SUCCESS on the last TextToSpeech instance, before opening
 * the workspace. The microphone source is cleared after each test so its samples never reach
 * another.
 */
package fr.caltanor.android

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.media.audiofx.AudioEffect
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.ViewGroup
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.voice.Speaker
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Dictation, replies of the open workspace read aloud, voice choice, barge-in in voice mode. */
@RunWith(RobolectricTestRunner::class)
class VoiceJobTest : JobTest() {
    /**
     * tts reads the latest TextToSpeech at each use, so after Speaker(rule.app) is created it
     * refers to the new instance.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val spoken get() = tts.spokenTextList

    @After fun clearMic() = ShadowAudioRecord.clearSource()

    /**
     * Answers the pending permission request with the platform's request-permissions extras, 0
     * meaning granted and -1 denied, then idles so the screen reacts.
     */
    private fun answerMic(granted: Boolean) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1))
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        rule.waitForIdle()
    }

    @Test
    fun dictatedPhraseIsSentOnceTheMicIsAllowed() {
        openWorkspace("Site vitrine", "Discussion")
        rule.onNodeWithText("🎤").performClick()
        // A refusal must show the denial message, and a second tap on 🎤 must ask again.
        answerMic(false)
        rule.onNodeWithText("Micro refusé : autorisez-le pour parler à l'atelier.").assertIsDisplayed()
        rule.onNodeWithText("🎤").performClick()
        // The permission is granted on the shadow application as well as in the returned result.
        shadowOf(rule.app).grantPermissions(RECORD_AUDIO)
        answerMic(true)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Recognition is requested in French.
        assertEquals("fr", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Only the first candidate, Ajoute une page contact, is expected in the reply; the second
        // one must be ignored.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Ajoute une page contact", "à joute")) }
        recognizer.triggerOnResults(heard)
        rule.waitForText("Bien reçu : « Ajoute une page contact ». Je m'en occupe.")
    }

    @Test
    fun repliesOfTheOpenWorkspaceOnlyAreReadInPieces() {
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        openWorkspace("Site vitrine", "Discussion")
        send("Mets le **logo** en haut")
        rule.waitUntil("reply read") { spoken.lastOrNull()?.endsWith("Je m'en occupe.") == true }
        // The reply is read in pieces, the first ending at the colon; joined with spaces they give
        // the reply without the Markdown stars and without the space before the colon.
        assertEquals("Bien reçu:", spoken.first())
        assertEquals("Bien reçu: « Mets le logo en haut ». Je m'en occupe.", spoken.joinToString(" "))

        // A reply for ws-1 that arrives while another workspace is open must add nothing to
        // spoken.
        val before = spoken.size
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText("Boutique en ligne").performClick()
        runBlocking { rule.app.client.send("ws-1", "Et le pied de page ?") }
        rule.waitUntil("ws-1 reply") {
            rule.app.client.items.value.any { it is ChatMessage && "pied de page ? ». Je" in it.text }
        }
        // One more idle lets any speech queued by that reply be recorded before the count is
        // compared.
        rule.waitForIdle()
        assertEquals(before, spoken.size)
    }

    @Test
    fun pickedVoiceIsSelectedAndRemembered() {
        // Three voices are added, two French and one US English; the network flag is set from the
        // name and the locale from its first five characters.
        listOf("fr-fr-x-frb-local", "fr-fr-x-frc-network", "en-us-x-iob-local").forEach {
            ShadowTextToSpeech.addVoice(Voice(it, Locale.forLanguageTag(it.take(5)), Voice.QUALITY_HIGH, 0, "network" in it, null))
        }
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        openWorkspace("Site vitrine", "Discussion")
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Voix…").performClick()
        // The dot marks the selected voice: the French network voice is selected first, and the
        // English voice is not offered.
        rule.onNodeWithText("● fr-FR · frc · femme · en ligne").assertIsDisplayed()
        rule.onNodeWithText("en-US · iob · femme · hors ligne").assertDoesNotExist()
        rule.onNodeWithText("fr-FR · frb · homme · hors ligne").performClick()
        rule.onNodeWithText("● fr-FR · frb · homme · hors ligne").assertIsDisplayed()
        assertEquals("fr-fr-x-frb-local", tts.currentVoice.name)

        // A new Speaker creates a new TextToSpeech, and once it initialises it must restore the
        // frb voice picked above.
        Speaker(rule.app)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("fr-fr-x-frb-local", tts.currentVoice.name)
    }

    @Test
    fun talkingInVoiceModeStopsTheSpeech() {
        shadowOf(rule.app).grantPermissions(RECORD_AUDIO)
        // An AEC pre-processing effect is registered so that the device reports an echo canceller.
        val aec = AudioEffect.EFFECT_TYPE_AEC.toString()
        ShadowAudioEffect.addEffect(AudioEffect.Descriptor(aec, aec, AudioEffect.EFFECT_PRE_PROCESSING, "AEC", ""))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        openWorkspace("Site vitrine", "Discussion")
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Mode vocal").performClick()
        // In voice mode, the Compose view under the content frame must keep the screen on.
        val compose = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue(compose.keepScreenOn)
        send("Bonjour")
        // Waits until the reply has been read and the speaker no longer reports speaking, so the
        // speech is not stopped by anything else.
        rule.waitUntil("reply read") { spoken.lastOrNull()?.endsWith("Je m'en occupe.") == true && !rule.app.speaker.speaking.value }
        assertFalse(tts.isStopped)

        // The microphone source fills each of the first 20 reads with 30 and every later read with
        // 8000, so the loud input starts only after a short quiet stretch.
        var frames = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                audio.fill(if (frames++ < 20) 30 else 8000, offset, offset + size)
                return size
            }
        })
        // The shadow ends utterances at once: the last one starts again, as a long one would.
        tts.utteranceProgressListener.onStart("u${spoken.size}")
        // The loud input while an utterance is playing must stop the speech.
        rule.waitUntil("speech stopped") { tts.isStopped }
    }
}
