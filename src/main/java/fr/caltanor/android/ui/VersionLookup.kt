package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState

internal class VersionLookup(
    private val onNative: () -> Unit,
    private val loadVersions: suspend () -> List<Int>,
    private val shown: Pair<Int, String>?,
    private val requested: MutableState<Int?>,
) {
    suspend fun run() {
        // A failed load counts as no versions, so the lookup falls back to the native UI.
        val versions = try {
            loadVersions()
        } catch (e: Throwable) {
            emptyList<Int>()
        }
        // Newest version older than the one shown; none left means falling back to the native UI.
        val prior = versions.lastOrNull { it < (shown?.first ?: 0) }
        if (prior != null) {
            requested.value = prior
        } else {
            onNative()
        }
    }
}
