/*
 * Sends the request method and path as JSON to whichever UiHost is current when fetch runs, and
 * returns the host's JSON reply.
 */
package fr.caltanor.android.ui

import android.webkit.WebResourceRequest

import androidx.compose.runtime.State

import org.json.JSONObject

internal class ShouldInterceptAnswerFetch(
    private val request: WebResourceRequest,
    private val path: String,
    private val currentHost: State<UiHost>,
) {
    suspend fun fetch(): JSONObject? {
        return try {
            val host = currentHost.value
            val req = JSONObject().put("method", request.method).put("path", path)
            host.fetch(req)
        } catch (e: Throwable) {
            null
        }
    }
}
