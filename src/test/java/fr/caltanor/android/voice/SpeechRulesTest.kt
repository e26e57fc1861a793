/*
 * Pins the rules for spoken replies. SpeechText cleans markdown into speakable text, finds
 * sentence ends to cut streamed text into utterances, and ranks and labels TTS voices.
 * VoiceActivity turns 16-bit audio frames into decibel levels and decides when speech has begun.
 * Sentence-end results are character counts: the index just after the closing mark, or 0 when
 * there is none.
 */
package fr.caltanor.android.voice

import fr.caltanor.android.voice.SpeechText.Gender
import fr.caltanor.android.voice.SpeechText.VoiceInfo
import org.junit.Assert.*
import org.junit.Test

class SpeechRulesTest {
    /**
     * Defaults describe an installed, local French voice from France with quality 400 and no
     * features.
     */
    private fun voice(name: String, lang: String = "fr", country: String = "FR", quality: Int = 400,
        network: Boolean = false, missing: Boolean = false, features: Set<String> = emptySet()) =
        VoiceInfo(name, lang, country, quality, network, missing, features)

    @Test
    fun `speakable strips markup and turns line ends into punctuation`() {
        val text = "# Titre\n**Gras** *vite* et `code` [lien](http://x.y) ![img](p.png)\n- un\n* deux 🎉\n" +
            "> <b>voir</b> https://ex.com/a?b=1 ici\n| a | b |\n|---|---|\n```kotlin\nval x = 1.\n```\n2 * 3 * 4 → snake_case"
        // Headings, emphasis, code spans, link and image syntax, list marks, emoji, HTML tags,
        // URLs, table rules and fenced code are dropped. Each line end becomes a period and the
        // arrow becomes a comma. Spaced asterisks and underscores stay.
        assertEquals("Titre. Gras vite et code lien img. un. deux. voir ici. a b. 2 * 3 * 4, snake_case.", SpeechText.speakable(text))
        // An unclosed fence drops everything after it.
        assertEquals("Oui.", SpeechText.speakable("Oui\n```\nval y = 2"))
    }

    @Test
    fun `sentence ends need a following space or settled text`() {
        // "Oui." gives 4 and "Oui. Non!" gives 9.
        assertEquals(4, SpeechText.firstSentenceEnd("Oui. Non! Peut"))
        assertEquals(9, SpeechText.lastSentenceEnd("Oui. Non! Peut"))
        // A final mark counts only once the text is settled, but a digit before the period still
        // rules it out.
        assertEquals(0, SpeechText.lastSentenceEnd("Fin."))
        assertEquals(4, SpeechText.lastSentenceEnd("Fin.", settled = true))
        assertEquals(0, SpeechText.lastSentenceEnd("Pi vaut 3.", settled = true))
        // A single capital initial is not a sentence end, but "OK." is.
        assertEquals(0, SpeechText.firstSentenceEnd("Voici M. Dupont qui"))
        assertEquals(3, SpeechText.firstSentenceEnd("OK. Bon"))
        assertEquals(1, SpeechText.firstSentenceEnd(". a"))
        // Marks inside an open code fence are ignored, so the last end is the one before the
        // fence.
        assertEquals(4, SpeechText.lastSentenceEnd("Oui. Voici ```x. y"))
    }

    @Test
    fun `utteranceEnd cuts early first, holds short segments while busy`() {
        val text = "Oui. Non. Encore"
        // The first segment is cut at the first end even while the engine speaks. Later segments
        // wait for an idle engine and are then cut at the last end.
        assertEquals(4, SpeechText.utteranceEnd(text, first = true, engineBusy = true))
        assertEquals(9, SpeechText.utteranceEnd(text, first = false, engineBusy = false))
        assertEquals(0, SpeechText.utteranceEnd(text, first = false, engineBusy = true))
        // While the engine is busy, a later segment is cut only if it reaches MIN_UTTERANCE
        // characters. MIN-1 letters plus the period make exactly MIN; one letter fewer gives 0.
        val short = "a".repeat(SpeechText.MIN_UTTERANCE - 2) + ". b"
        val long = "a".repeat(SpeechText.MIN_UTTERANCE - 1) + ". b"
        assertEquals(0, SpeechText.utteranceEnd(short, first = false, engineBusy = true))
        assertEquals(SpeechText.MIN_UTTERANCE, SpeechText.utteranceEnd(long, first = false, engineBusy = true))
    }

    @Test
    fun `bestVoice prefers installed female voices of the language`() {
        val male = voice("fr-fr-x-frb-local")
        val female = voice("fr-fr-x-frc-network", network = true)
        val voices = listOf(voice("en-us-x-iob-local", lang = "en", country = "US"), male, female,
            voice("fr-fr-x-fra-local", missing = true))
        // The female network voice beats the installed male one, the missing voice and the English
        // voice, and the language is matched regardless of case.
        assertEquals(female, SpeechText.bestVoice(voices, "FR"))
        // Between equal voices, the first is kept.
        assertEquals(male, SpeechText.bestVoice(listOf(male, male.copy(name = "fr-fr-x-frd-local")), "fr"))
        val quebec = voice("fr-ca-x-zzz-local", country = "CA", quality = 100)
        // Quality 100 scores 550, and a country match, default or given, adds 100 whatever the
        // letter case.
        assertEquals(550, SpeechText.score(quebec))
        assertEquals(650, SpeechText.score(quebec, country = "ca"))
        assertEquals(650, SpeechText.score(quebec.copy(language = "FR", country = "fr")))
        assertEquals(550, SpeechText.score(quebec.copy(language = "nl", country = "NL")))
    }

    @Test
    fun `gender reads features, names then Google codes, and label shows it`() {
        // Features take precedence over the code in the name, and "homme" in the features means
        // male.
        assertEquals(Gender.FEMALE, SpeechText.gender(voice("fr-fr-x-frb-local", features = setOf("gender=female"))))
        assertEquals(Gender.MALE, SpeechText.gender(voice("fr-fr-x-fra-local", features = setOf("homme"))))
        // Codes in the name are read regardless of case, and an unknown code gives UNKNOWN.
        assertEquals(Gender.FEMALE, SpeechText.gender(voice("fr-FR-x-IOB-network")))
        assertEquals(Gender.MALE, SpeechText.gender(voice("fr-fr-x-iom-local")))
        assertEquals(Gender.UNKNOWN, SpeechText.gender(voice("fr-fr-x-zzz-local")))
        // The label joins language-country, the name's code or else the whole name, the gender
        // when known, and online or offline.
        assertEquals("fr-FR · frc · femme · en ligne", SpeechText.label(voice("fr-fr-x-frc-network", network = true)))
        assertEquals("fr-CA · Thomas · hors ligne", SpeechText.label(voice("Thomas", country = "CA")))
    }

    /**
     * Fifteen quiet frames of 20 set the learned floor, and none of them may fire.
     */
    private fun learned(db: Double = -80.0) = VoiceActivity().apply { repeat(15) { assertFalse(feed(db, 20)) } }

    @Test
    fun `voice activity fires only on sustained loud voice after learning`() {
        val early = VoiceActivity()
        // During learning, even loud frames never fire.
        assertFalse(early.feed(-80.0, 20))
        repeat(14) { assertFalse(early.feed(-10.0, 20)) }
        val vad = learned()
        // Twelve loud frames, one quiet frame, then the third loud frame fires; after 20 quiet
        // frames, the thirteenth loud frame fires.
        repeat(12) { assertFalse(vad.feed(-20.0, 20)) }
        assertFalse(vad.feed(-80.0, 20))
        repeat(2) { assertFalse(vad.feed(-20.0, 20)) }
        assertTrue(vad.feed(-20.0, 20))
        repeat(20) { vad.feed(-80.0, 20) }
        repeat(12) { assertFalse(vad.feed(-20.0, 20)) }
        assertTrue(vad.feed(-20.0, 20))
    }

    @Test
    fun `voice activity ignores levels under the minimum or the floor margin`() {
        val quiet = learned(VoiceActivity.SILENCE_DB)
        // Nothing below MINIMUM_DB fires, even over a silent floor. A level less than MARGIN_DB
        // above a -40 floor never fires either.
        repeat(50) { assertFalse(quiet.feed(VoiceActivity.MINIMUM_DB - 5, 20)) }
        val noisy = learned(-40.0)
        repeat(50) { assertFalse(noisy.feed(-40.0 + VoiceActivity.MARGIN_DB - 1, 20)) }
    }

    @Test
    fun `rmsDb scales 16-bit samples and floors at silence`() {
        // All zeros, a count of 0, and a single sample of 1 all floor at SILENCE_DB.
        assertEquals(VoiceActivity.SILENCE_DB, VoiceActivity.rmsDb(ShortArray(8)), 0.0)
        assertEquals(VoiceActivity.SILENCE_DB, VoiceActivity.rmsDb(ShortArray(8) { 3277 }, 0), 0.0)
        assertEquals(VoiceActivity.SILENCE_DB, VoiceActivity.rmsDb(shortArrayOf(1)), 0.0)
        // Only the first 2 samples count. Their RMS of 3277 is about a tenth of 16-bit full scale,
        // so 20·log10 gives -20 dB; over all four samples it would be near -23.
        assertEquals(-20.0, VoiceActivity.rmsDb(shortArrayOf(3277, -3277, 0, 0), 2), 0.01)
    }
}
