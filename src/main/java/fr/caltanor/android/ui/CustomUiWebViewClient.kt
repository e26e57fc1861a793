/*
 * Routes a WebView's loading through app state: when remote mode is on, requests to the virtual
 * host are fetched from the current UiHost and turned into responses, while every other non-data
 * request gets an empty plain-text reply. Navigation is limited to in-page fragment jumps. History
 * updates refresh canGoBack, and a crashed renderer clears webView and reports a failure message.
 * The remote and host states are read at each call, so changing them affects the next request.
 */
package fr.caltanor.android.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

class CustomUiWebViewClient internal constructor(
    private val remote: State<Boolean>,
    private val currentHost: State<UiHost>,
    private val canGoBack: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val failure: MutableState<String?>,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Data URLs always load normally (null), and blob URLs load normally only in remote mode.
        if (url.scheme == "data" || (remote.value && url.scheme == "blob")) return null
        // With remote mode off, every remaining request lands here and gets a plain-text reply
        // with no body stream.
        if (!remote.value || !url.host.equals("ui.caltanor.invalid", ignoreCase = true)) {
            return WebResourceResponse("text/plain", "utf-8", null)
        }

        // Requests to the virtual host are relayed to the current host; a timeout answers 504.
        val path = (url.encodedPath?.ifEmpty { "/" } ?: "/") +
            (url.encodedQuery?.let { "?$it" } ?: "")
        // This blocks the calling thread until the host answers or the 65-second limit passes.
        val resp = runBlocking { ShouldInterceptAnswer(request, path, currentHost).answer() }
            ?: JSONObject().put("status", 504).put("contentType", "").put("body", "")
        return relayed(resp)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning true cancels the navigation, so links without a fragment never load.
        if (!remote.value || request.url.fragment == null) return true
        // The comparison base is the current page if it is on the virtual host, otherwise
        // REMOTE_ROOT.
        val current = view.url?.let { Uri.parse(it) }?.takeIf { it.host.equals("ui.caltanor.invalid", ignoreCase = true) }
            ?: Uri.parse(REMOTE_ROOT)
        // Only a target equal to the current page apart from its fragment may load.
        return withoutFragment(request.url) != withoutFragment(current)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        canGoBack.value = view.canGoBack()
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Handler(Looper.getMainLooper()).post { failure.value = "la page a planté" }
        webView.value = null
        // Returning true keeps the app alive, and the dead WebView is dropped so it is not reused.
        return true
    }
}
