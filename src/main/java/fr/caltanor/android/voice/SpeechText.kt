package fr.caltanor.android.voice

import java.util.Locale

/**
 * Décide quoi lire pendant que le texte arrive en streaming.
 *
 * Cet objet ne lit rien. Il calcule où une phrase est terminée dans deux cas :
 * une première phrase assez tôt, puis des segments à reprendre sans couper les
 * noms, les sigles ou les décimales ("3.14", "M. Dupont").
 */
object SpeechText {
    // Longueur minimale d'un segment suivant tant que le moteur parle encore.
    const val MIN_UTTERANCE = 120

    /**
     * Ce qui peut être lu à haute voix : le texte sans markdown, URL, balises
     * ni émojis.
     */
    fun speakable(text: String): String {
        // Removed parts become a space so neighbouring words don't merge. Runs of spaces are
        // collapsed afterwards.
        val muted = " "
        return text
            .replace("```[\\s\\S]*?(```|$)".toRegex(), muted)
            .replace("`([^`]*)`".toRegex(), "$1")
            .replace("!\\[([^\\]]*)]\\([^)]*\\)".toRegex(), "$1")
            .replace("\\[([^\\]]+)]\\([^)]*\\)".toRegex(), "$1")
            // URL nues ou entre chevrons.
            .replace("<?(https?://|www\\.)\\S+>?".toRegex(), muted)
            // Balises de type HTML.
            .replace("<[^>\\s]+>".toRegex(), muted)
            .replace("(?m)^\\s*#{1,6}\\s+".toRegex(), "")
            .replace("(?m)^\\s*>\\s?".toRegex(), "")
            .replace("(?m)^\\s*[-*+•]\\s+".toRegex(), "")
            .replace("(?m)^\\s*\\|?\\s*:?-{3,}.*$".toRegex(), muted)
            // Seuls les marqueurs simples soudés au mot sont effacés :
            // l'arithmétique "2 * 3 * 4" reste donc intacte.
            .replace("(\\*\\*|__|~~)".toRegex(), "")
            .replace("(?<![\\p{L}\\p{N}])[*_](?=\\S)|(?<=\\S)[*_](?![\\p{L}\\p{N}])".toRegex(), "")
            .replace("[#|`]".toRegex(), muted)
            .replace("[→←↔⇒]".toRegex(), ", ")
            // Émojis, sélecteurs de variante et séquences composées.
            .replace("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0E}\\x{FE0F}\\x{200D}\\x{20E3}\\x{E0020}-\\x{E007F}]".toRegex(), "")
            // Une simple fin de vers ou de ligne sert de ponctuation.
            .replace("(?m)(?<=[\\p{L}\\p{N}])[ \\t]*$".toRegex(), ".")
            .replace("\\s+".toRegex(), muted)
            .replace("\\s+([,.!?…:;])".toRegex(), "$1")
            .trim()
    }

    /**
     * Returns the offset just past the last sentence end inside the speakable limit, or 0 when
     * there is none.
     */
    fun lastSentenceEnd(text: CharSequence, settled: Boolean = false): Int {
        val limit = speakableLimit(text)
        var index = limit - 1
        while (index >= 0) {
            if (text.endsSentence(index, settled)) return index + 1
            index -= 1
        }
        return 0
    }

    fun firstSentenceEnd(text: CharSequence, settled: Boolean = false): Int {
        val limit = speakableLimit(text)
        var index = 0
        while (index < limit) {
            if (text.endsSentence(index, settled)) return index + 1
            index += 1
        }
        return 0
    }

    fun utteranceEnd(
        buffer: CharSequence,
        first: Boolean,
        engineBusy: Boolean,
        settled: Boolean = false
    ): Int {
        // The first utterance stops at the earliest sentence end so speech starts as soon as
        // possible.
        if (first) return firstSentenceEnd(buffer, settled)
        val end = lastSentenceEnd(buffer, settled)
        // While the engine is still speaking, a later segment shorter than MIN_UTTERANCE is held
        // back. 0 means nothing to speak yet.
        if (engineBusy && end < MIN_UTTERANCE) return 0
        return end
    }

    /**
     * Les blocs de code sont exclus. Un fence impair en cours de streaming
     * pourrait sinon faire lire du code comme s'il s'agissait de la réponse.
     */
    private fun speakableLimit(text: CharSequence): Int {
        val fences = "```".toRegex().findAll(text).toList()
        // With "Oui. ```x", there is one fence, so the limit is the fence start and only "Oui." is
        // considered.
        return if (fences.size % 2 == 1) fences.last().range.first else text.length
    }

    /**
     * A mark ends a sentence only when whitespace follows it, or when it is the last character,
     * the text is settled, and it is not a dot after a digit. A dot after a capital letter that is
     * not itself preceded by a letter never ends a sentence: "M. Dupont" continues, "OK. Bon"
     * ends.
     */
    private fun CharSequence.endsSentence(index: Int, settled: Boolean): Boolean {
        val marker = this[index]
        if (marker !in ".!?…:;\n") return false
        if (index == length - 1) {
            // Dernier caractère reçu : tant que le texte n'est pas terminé, ce
            // n'est pas forcément une fin de phrase. Un point après un chiffre
            // peut encore annoncer une décimale comme "3.14".
            if (!settled || (marker == '.' && index >= 1 && this[index - 1].isDigit())) return false
        } else if (!this[index + 1].isWhitespace()) return false
        // Une initiale isolée comme "M." ne termine pas la phrase.
        return marker != '.' || index < 1 ||
            !(this[index - 1].isUpperCase() &&
                (index == 1 || !this[index - 2].isLetter()))
    }

    enum class Gender { FEMALE, MALE, UNKNOWN }

    /** Propriétés utiles d'une voix de synthèse. */
    data class VoiceInfo(
        val name: String,
        val language: String,
        val country: String,
        val quality: Int,
        val needsNetwork: Boolean,
        val notInstalled: Boolean,
        val features: Set<String>
    )

    /**
     * Parmi les voix installées de la langue demandée, celle qui a le meilleur
     * score ; à égalité, la première.
     */
    fun bestVoice(
        voices: List<VoiceInfo>,
        language: String,
        country: String? = null
    ): VoiceInfo? = voices
        .filter { it.language.equals(language, ignoreCase = true) && !it.notInstalled }
        .maxByOrNull { score(it, country) }

    /**
     * Qualité, plus 300 pour une voix locale, plus un bonus de genre, plus 100
     * si le pays correspond à celui demandé ou à celui par défaut de la langue.
     */
    fun score(voice: VoiceInfo, country: String? = null): Int {
        var value = voice.quality
        if (!voice.needsNetwork) value += 300
        // The gender bonus outweighs the local bonus. A network female voice at quality 400 in the
        // default country scores 400+400+100 = 900. A local male voice at the same quality scores
        // 700.
        value += when (gender(voice)) {
            Gender.FEMALE -> 400
            Gender.MALE -> 0
            Gender.UNKNOWN -> 150
        }
        // The country bonus is given at most once. The default country is looked up by the
        // lowercased language.
        if (country != null && voice.country.equals(country, ignoreCase = true)) {
            value += 100
        } else if (voice.country.equals(DEFAULT_COUNTRY[voice.language.lowercase(Locale.ROOT)], ignoreCase = true)) {
            value += 100
        }
        return value
    }

    /**
     * Genre déduit des caractéristiques et du nom de la voix, puis, en repli,
     * du code à trois lettres des voix Google.
     */
    fun gender(voice: VoiceInfo): Gender {
        val tokens = (voice.features + voice.name).joinToString(" ").lowercase(Locale.ROOT)
        // "female" has to be tested before "male", which is a substring of it.
        if ("female" in tokens || "femme" in tokens || "woman" in tokens) return Gender.FEMALE
        if ("male" in tokens || "homme" in tokens) return Gender.MALE
        // A name such as "fr-fr-x-abc-local" yields "abc".
        val code = Regex("-x-([a-z]{3})").find(voice.name.lowercase(Locale.ROOT))?.groupValues?.get(1)
        return when (code) {
            in GOOGLE_FEMALE -> Gender.FEMALE
            in GOOGLE_MALE -> Gender.MALE
            else -> Gender.UNKNOWN
        }
    }

    /** Libellé lisible d'une voix. */
    fun label(voice: VoiceInfo): String {
        val name = voice.name.lowercase(Locale.ROOT)
        val gender = when (gender(voice)) {
            Gender.FEMALE -> "femme"
            Gender.MALE -> "homme"
            Gender.UNKNOWN -> null
        }
        // Without a three-letter code, the full voice name is shown.
        val code = Regex("-x-([a-z]{3})").find(name)?.groupValues?.get(1) ?: voice.name
        val network = if (voice.needsNetwork) "en ligne" else "hors ligne"
        return listOfNotNull("${voice.language}-${voice.country}", code, gender, network).joinToString(" · ")
    }

    private val DEFAULT_COUNTRY = mapOf(
        "fr" to "FR", "en" to "US", "es" to "ES", "de" to "DE", "it" to "IT", "pt" to "BR"
    )

    private val GOOGLE_FEMALE = setOf("fra", "frc", "vlf", "fcf", "sfg", "tpf", "tpc", "iob", "iog", "gba", "gbc", "gbg", "rjs", "eea", "eec", "eef", "dea", "dec", "ita", "itb", "afs")
    private val GOOGLE_MALE = setOf("frb", "frd", "fcm", "iol", "iom", "tpd", "gbb", "gbd", "eed", "deb", "ded", "itc", "itd")
}
