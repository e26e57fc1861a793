/*
 * Bounds a host fetch to 65 seconds and returns null when time runs out, which the WebView client
 * turns into a 504 reply.
 */
package fr.caltanor.android.ui

import android.webkit.WebResourceRequest

import androidx.compose.runtime.State

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

internal class ShouldInterceptAnswer(
    private val request: WebResourceRequest,
    private val path: String,
    private val currentHost: State<UiHost>,
) {
    suspend fun answer(): JSONObject? {
        return withTimeoutOrNull(65_000) {
            ShouldInterceptAnswerFetch(request, path, currentHost).fetch()
        }
    }
}
