/*
 * Exercises UiRelay, which answers remote UI requests through CaltanorClient against the stub PC,
 * and CustomUiWebViewClient, which decides which WebView loads reach a UiHost. Each relay test
 * pairs with a freshly started stub and sends method/path/body JSON to fetch. It then reads the
 * reply's status, contentType and Base64 body. client.onBackground() is how the tests go offline,
 * and @After calls it before stopping the stub.
 */
package fr.caltanor.android.net

import android.net.Uri
import android.util.Base64
import android.webkit.*
import androidx.compose.runtime.mutableStateOf
import fr.caltanor.android.data.PairingInfo
import fr.caltanor.android.data.ServerStore
import fr.caltanor.android.ui.CustomUiWebViewClient
import fr.caltanor.android.ui.UiHost
import fr.caltanor.stubs.StubPc
import java.lang.reflect.Proxy
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A minimal GET request in which only the URL varies between calls.
 */
internal fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class UiRelayRulesTest {
    /**
     * A new stub for each test, since JUnit builds a new instance for each test method.
     */
    private val pc = StubPc.start()
    private val app = RuntimeEnvironment.getApplication()
    private val client = CaltanorClient(ServerStore(app), CoroutineScope(Dispatchers.IO))
    private val relay = UiRelay(client, app.filesDir)
    private val css = "body{font-family:sans-serif;margin:16px}"

    @After fun stop() {
        client.onBackground()
        pc.stop()
    }

    private fun connect() = runBlocking { client.pair(PairingInfo.parse(pc.pairingLink())!!, "test") }

    /**
     * JSONObject.put with a null value removes the key, so requests without a body carry no body
     * field.
     */
    private fun fetch(path: String, method: String = "GET", body: String? = null) = runBlocking {
        relay.fetch("ws-2", JSONObject().put("method", method).put("path", path).put("body", body))
    }

    /**
     * Reply bodies are Base64 text; this decodes them to the raw text.
     */
    private fun JSONObject.text() = String(Base64.decode(getString("body"), Base64.DEFAULT))

    @Test
    fun `GET answers are cached, dropped on a new root, and served offline or on a server error`() {
        connect()
        // The first root fetch sets the baseline, so it carries no newVersion flag.
        assertFalse(fetch("/").has("newVersion"))
        assertEquals(css, fetch("/style.css").text())
        // With every PC answer forced to 503, the cached stylesheet is still served with its type.
        // The uncached /data.json passes the 503 through.
        pc.uiFetchStatus = 503
        assertEquals("text/css" to css, fetch("/style.css").let { it.getString("contentType") to it.text() })
        assertEquals(503, fetch("/data.json").getInt("status"))
        pc.uiFetchStatus = null
        pc.uiRootVersion = 2
        // A changed root is reported with newVersion.
        assertTrue(fetch("/").getBoolean("newVersion"))

        client.onBackground()
        // Offline, the cached root is the v2 one. The stylesheet cached under v1 is gone, so it
        // comes back as a 504 with empty type and body.
        assertTrue(fetch("/").text().endsWith("<!-- v2 -->"))
        assertEquals("""{"status":504,"contentType":"","body":""}""", fetch("/style.css").toString())
    }

    @Test
    fun `other methods are relayed, never cached, and refused offline`() {
        connect()
        // Lowercase "post" is still treated as a non-GET and relayed; the echo returns the sent
        // body.
        assertEquals("""{"a":1}""", fetch("/api/echo", "post", """{"a":1}""").text())
        client.onBackground()
        // Offline, a non-GET gets a 503 with a JSON detail, while an uncached GET gets a 504.
        val offline = fetch("/api/echo", "POST")
        assertEquals(503, offline.getInt("status"))
        assertEquals("Hors ligne : action impossible sans connexion au PC", JSONObject(offline.text()).getString("detail"))
        assertEquals(504, fetch("/api/echo").getInt("status"))
    }

    @Test
    fun `the web client relays the virtual host only and lets only fragment moves navigate`() {
        val paths = mutableListOf<String>()
        // The fake host answers any call by recording args[0]'s path and returning a 200 whose
        // type carries a charset.
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UiHost::class.java)) { _, _, args ->
            paths += (args[0] as JSONObject).getString("path")
            JSONObject().put("status", 200).put("contentType", "text/css; charset=utf-8").put("body", "")
        } as UiHost
        val web = WebView(app).apply { loadUrl("https://ui.caltanor.invalid/shop?a=1#haut") }
        // No state writes: outside composition they stall the Compose tests run after this one.
        var remote = true
        // Each call builds a new client from the current value of remote, so flipping it needs no
        // state write.
        fun client() = CustomUiWebViewClient(mutableStateOf(remote), mutableStateOf(host), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null))
        fun intercept(url: String) = client().shouldInterceptRequest(web, webRequest(url))
        fun navigate(url: String) = client().shouldOverrideUrlLoading(web, webRequest(url))

        // With a remote UI, data: and blob: URLs are not intercepted.
        assertNull(intercept("data:text/plain,x"))
        assertNull(intercept("blob:https://ui.caltanor.invalid/1"))
        // Virtual host requests are relayed with path and query but no fragment, and the charset
        // is stripped from the MIME type.
        assertEquals("text/css", intercept("https://ui.caltanor.invalid/p?q#f")!!.mimeType)
        // Other hosts get a response with no data instead of a network load.
        assertNull(intercept("https://cdn.example.org/p")!!.data)
        // Moving only the fragment on the current page is allowed (false); another path, or
        // dropping the fragment, is overridden.
        assertFalse(navigate("https://ui.caltanor.invalid/shop?a=1#bas"))
        assertTrue(navigate("https://ui.caltanor.invalid/autre#bas"))
        assertTrue(navigate("https://ui.caltanor.invalid/shop?a=1"))

        remote = false
        // Without a remote UI, blob and virtual host loads get no data, and even fragment moves
        // are overridden.
        assertNull(intercept("blob:https://ui.caltanor.invalid/1")!!.data)
        assertNull(intercept("https://ui.caltanor.invalid/p")!!.data)
        assertTrue(navigate("https://ui.caltanor.invalid/shop?a=1#bas"))
        // Only one request reached the host in the whole test, with its fragment removed.
        assertEquals(listOf("/p?q"), paths)
    }
}
