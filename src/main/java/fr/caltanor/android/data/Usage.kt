package fr.caltanor.android.data

/**
 * L'usage cumulé en tokens et en tours.
 */
data class Usage(
    val inputTokens: Long,
    val outputTokens: Long,
    val cacheReadTokens: Long,
    val cacheCreationTokens: Long,
    val turns: Long,
) {
    /**
     * Tokens lus : entrée + lecture du cache + création du cache.
     */
    val readTokens: Long get() = inputTokens + cacheReadTokens + cacheCreationTokens
}
