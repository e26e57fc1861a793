package fr.caltanor.android.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Adresse virtuelle des pages distantes, relayées par le PC (ui.fetch). */
internal const val REMOTE_ROOT = "https://ui.caltanor.invalid/"

/** Répond à l'appel [id] du pont dans la page : `window.caltanorReply(id, résultat, erreur)`. */
internal fun postReply(id: Int, webView: MutableState<WebView?>, result: Any?, error: String? = null) {
    val args = JSONArray().put(id).put(result ?: JSONObject.NULL).put(error ?: JSONObject.NULL)
    webView.value?.evaluateJavascript("window.caltanorReply && window.caltanorReply.apply(null, $args)", null)
}

/** La réponse relayée par le PC ({status, contentType, body en base64}) pour la WebView. */
internal fun relayed(resp: JSONObject): WebResourceResponse {
    val status = resp.optInt("status", 502)
    val type = resp.optString("contentType")
    val charset = Regex("charset=([^;\\s]+)").find(type)?.groupValues?.get(1)
    return WebResourceResponse(
        type.substringBefore(';').trim().ifEmpty { "application/octet-stream" },
        charset,
        status,
        if (status < 400) "OK" else "Erreur",
        emptyMap(),
        ByteArrayInputStream(Base64.decode(resp.optString("body"), Base64.DEFAULT)),
    )
}

/** [uri] sans son fragment (« #… »). */
internal fun withoutFragment(uri: Uri): Uri = uri.buildUpon().fragment(null).build()

/** L'objet que la page appelle (`CaltanorBridge.postMessage(json)`), sur le fil principal. */
internal class CustomUiBridge(
    private val scope: CoroutineScope,
    private val currentHost: State<UiHost>,
    private val webView: MutableState<WebView?>,
    private val remote: State<Boolean>,
    private val failure: MutableState<String?>,
) {
    @JavascriptInterface
    fun postMessage(json: String) {
        scope.launch {
            val message = runCatching { JSONObject(json) }.getOrNull() ?: return@launch
            val params = message.optJSONObject("params") ?: JSONObject()
            postMessage(message, params, currentHost, message.optInt("id"), webView, remote, failure)
        }
    }
}

/**
 * L'interface générée d'un atelier dans une WebView : page locale (ui.get + script du pont)
 * ou distante (REMOTE_ROOT, chaque requête relayée). Si la page échoue, on essaie la version
 * précédente, puis [onNative] rend la vue native.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun CustomUiView(
    workspace: Workspace,
    client: CaltanorClient,
    host: UiHost,
    padding: PaddingValues,
    onNative: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val remote = rememberUpdatedState(workspace.uiUrl != null)
    val currentHost = rememberUpdatedState(host)
    val webView = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }
    // A new version from the PC (ui.updated) starts again from the newest page.
    val requested = remember(workspace.uiVersion) { mutableStateOf<Int?>(null) }
    val failure = remember(workspace.uiVersion, requested.value) { mutableStateOf<String?>(null) }
    var shown by remember(workspace.id) { mutableStateOf<Pair<Int, String>?>(null) }
    var page by remember(workspace.uiVersion, requested.value) { mutableStateOf<String?>(null) }

    LaunchedEffect(workspace.uiVersion, requested.value) {
        if (remote.value) return@LaunchedEffect
        val version = requested.value ?: workspace.uiVersion ?: return@LaunchedEffect
        val loaded = runCatching { loadUi(client, workspace, version) }.getOrNull()
        val bridge = runCatching { client.uiBridge() }.getOrNull()
        if (loaded == null || bridge == null) {
            failure.value = "vue introuvable"
            return@LaunchedEffect
        }
        shown = loaded
        val script = "<script>$bridge</script>"
        page = if ("<head>" in loaded.second) loaded.second.replaceFirst("<head>", "<head>$script") else script + loaded.second
    }
    LaunchedEffect(failure.value) {
        if (failure.value != null) VersionLookup(onNative, { uiVersions(client, workspace) }, shown, requested).run()
    }

    BackHandler(enabled = canGoBack.value) { webView.value?.goBack() }
    // Each page gets its own WebView: a new version from the PC, or an older one after a failure
    // (a crashed renderer drops its view).
    key(workspace.uiVersion, requested.value) {
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(padding),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = CustomUiWebViewClient(remote, currentHost, canGoBack, webView, failure)
                    addJavascriptInterface(CustomUiBridge(scope, currentHost, webView, remote, failure), "CaltanorBridge")
                    webView.value = this
                    if (remote.value) loadUrl(REMOTE_ROOT)
                }
            },
            update = { view ->
                val html = page
                if (!remote.value && html != null && view.tag != html) {
                    view.tag = html
                    view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            },
        )
    }
}
