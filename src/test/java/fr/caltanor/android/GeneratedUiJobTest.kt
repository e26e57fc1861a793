/*
 * Robolectric tests for a workspace's generated view. The helpers walk the activity's view tree
 * for WebViews and read the HTML loaded into them through Robolectric shadows. They call the
 * page's "CaltanorBridge" JavaScript interface by reflection and parse its reply from the last
 * script the WebView evaluated. The local-view test checks bridge answers, rejections, and the
 * fallback chain: version 2, then version 1, then the native chat. The remote-view test checks
 * that a URL-loaded page gets its resources and its fetch calls relayed through the PC.
 */
package fr.caltanor.android

import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import fr.caltanor.android.net.webRequest
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The workspace's generated UI, its bridge, its relayed remote pages and its fallbacks. */
@RunWith(RobolectricTestRunner::class)
class GeneratedUiJobTest : JobTest() {
    /**
     * Searches depth-first from the decor view, so WebViews nested at any level are found.
     */
    private fun webViews(v: View = rule.activity.window.decorView): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    private fun page(matches: (WebView) -> Boolean): WebView {
        rule.waitUntil("web page") { webViews().any(matches) }
        return webViews().first(matches)
    }

    /**
     * Empty when the WebView was never loaded through loadDataWithBaseURL, so the matchers simply
     * fail until it is.
     */
    private fun loaded(web: WebView) = shadowOf(web).lastLoadDataWithBaseURL?.data.orEmpty()

    private fun post(web: WebView, id: Int, method: String, params: String = "{}") {
        // The shadow returns the interface object untyped, so postMessage is looked up and invoked
        // by reflection.
        val bridge = shadowOf(web).getJavascriptInterface("CaltanorBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridge, """{"id":$id,"method":"$method","params":$params}""")
    }

    /** Posts call [id]; returns the arguments of the page's window.caltanorReply. */
    private fun call(web: WebView, id: Int, method: String, params: String = "{}"): JSONArray {
        post(web, id, method, params)
        // Replies arrive as a script that applies window.caltanorReply to [id, result, error].
        // Matching on the id keeps an earlier reply from being taken for this one.
        val prefix = "window.caltanorReply && window.caltanorReply.apply(null, [$id,"
        rule.waitUntil("reply $id") { shadowOf(web).lastEvaluatedJavascript?.startsWith(prefix) == true }
        // For example, "…apply(null, [2,true,null])" is reduced to "[2,true,null]".
        return JSONArray(shadowOf(web).lastEvaluatedJavascript.substringAfter("apply(null, ").removeSuffix(")"))
    }

    @Test
    fun localViewTalksToTheWorkspaceThenFallsBackToVersion1ThenNative() {
        openWorkspace("Site vitrine", "Vue")
        val v2 = page { "<p>Version 2</p>" in loaded(it) }
        // The bridge script is put in front of the local page's own HTML.
        assertTrue(loaded(v2).startsWith("<script>(function () {"))

        val state = call(v2, 1, "state").getJSONObject(1)
        assertEquals("Site vitrine", state.getString("workspace"))
        assertEquals(pc.messages("ws-1").size, state.getInt("messages"))
        assertEquals("[2,true,null]", call(v2, 2, "send", """{"text":"Ajoute une galerie"}""").toString())
        assertTrue("Ajoute une galerie" in pc.messages("ws-1"))
        assertEquals("""[3,null,"méthode inconnue"]""", call(v2, 3, "voler").toString())
        // The local view has no fetch method, unlike the remote view below.
        assertEquals("""[4,null,"méthode inconnue"]""", call(v2, 4, "fetch", """{"path":"/"}""").toString())

        // A reported page error makes the app drop version 2 and load version 1.
        post(v2, 5, "error", """{"message":"x is not defined"}""")
        val v1 = page { "<p>Version 1</p>" in loaded(it) }
        // An error from version 1 too sends the user back to the native chat, and the "Vue" tab
        // disappears.
        post(v1, 1, "error", """{"message":"boom"}""")
        rule.waitForText("Oui, je répartis le travail dans l'équipe.")
        rule.onNodeWithText("Vue").assertDoesNotExist()
    }

    @Test
    fun remoteViewIsRelayedThroughThePc() {
        openWorkspace("Boutique en ligne", "Vue")
        val web = page { shadowOf(it).lastLoadedUrl == "https://ui.caltanor.invalid/" }
        // The WebView client answers requests to the page's host itself, serving the relayed
        // script with its MIME type.
        val js = shadowOf(web).webViewClient.shouldInterceptRequest(web, webRequest("https://ui.caltanor.invalid/app.js?x=1"))!!
        assertEquals("application/javascript", js.mimeType)
        assertTrue(js.data.reader().readText().startsWith("fetch('data.json')"))

        val fetched = call(web, 1, "fetch", """{"path":"/data.json"}""").getJSONObject(1)
        // The fetched body comes back Base64-encoded inside the reply object.
        assertEquals("""{"produits":12}""", String(Base64.decode(fetched.getString("body"), Base64.DEFAULT)))
    }
}
