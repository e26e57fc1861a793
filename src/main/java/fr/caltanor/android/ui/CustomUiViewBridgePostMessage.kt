/*
 * Picks a UiHost action by the message's method name and answers the caller through postReply
 * using the same id. Actions that return nothing are acknowledged with true, while state and fetch
 * reply with host data. Any exception becomes an error reply.
 */
package fr.caltanor.android.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import org.json.JSONObject

// Runs one call from the web UI bridge against the current host and replies to it by id.
internal suspend fun postMessage(
    message: JSONObject,
    params: JSONObject,
    currentHost: State<UiHost>,
    id: Int,
    webView: MutableState<WebView?>,
    remote: State<Boolean>,
    failure: MutableState<String?>,
) {
    // This is a delegated read, so each use of host reads currentHost's value at that moment.
    val host by currentHost
    try {
        val method = message.optString("method")
        when (method) {
        "state" -> postReply(id, webView, JSONObject(host.state()))
        "send" -> {
            host.send(params.optString("text"))
            postReply(id, webView, true)
        }
        "speak" -> {
            host.speak(params.optString("text"))
            postReply(id, webView, true)
        }
        "point" -> {
            host.point()
            postReply(id, webView, true)
        }
        "listen" -> {
            host.listen()
            postReply(id, webView, true)
        }
        "stop" -> {
            host.stop()
            postReply(id, webView, true)
        }
        "fetch" -> if (remote.value) postReply(id, webView, host.fetch(params))
            else postReply(id, webView, null, error = "méthode inconnue")
        "error" -> {
            // Stores the reported message in failure and sends no reply for this id.
            failure.value = params.optString("message")
        }
        else -> postReply(id, webView, null, error = "méthode inconnue")
        }
    } catch (error: Exception) {
        // An exception without a message gets a generic error text.
        postReply(id, webView, null, error = error.message ?: "erreur")
    }
}
