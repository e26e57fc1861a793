// Stand-in for the PC and the relay, used by the tests and the start command (not the real PC program).
// The PC: a TLS WebSocket on 127.0.0.1 (self-signed, pinned by its SHA-256 fingerprint) speaking JSON-RPC
// from in-memory state seeded by pc-seed.json (methods in StubRpc.kt). The relay: plain HTTP with the
// WebSocket route /v2 and the app update endpoint. Ports are random; run main() to print a pairing link.
package fr.caltanor.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class StubPc private constructor(seedText: String) {
    /** Guards all state below; OkHttp and the reply timer call in on their own threads. */
    internal val lock = Any()
    internal val state = JSONObject(seedText)
    internal val events = mutableListOf<JSONObject>()
    internal val devices = mutableMapOf<String, String>()
    internal val conns = mutableSetOf<Conn>()
    /** Notifications queued by the current call, sent after its reply. */
    internal val outbox = mutableListOf<String>()
    /** workspaceId -> the reply streaming there: its streamId and the text sent so far. */
    internal val streams = mutableMapOf<String, Pair<String, StringBuilder>>()
    internal val uploadsMap = ConcurrentHashMap<String, ByteArray>()
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-pc").apply { isDaemon = true } }
    internal val pairingToken = hex(8)
    private val pcId = "pc-" + hex(4)
    private val relayToken = hex(8)
    private val held = HeldCertificate.Builder().commonName("127.0.0.1")
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    private val pc = MockWebServer()
    private val relay = MockWebServer()
    private var deadPort = 0

    /** SHA-256 of the certificate (DER), lowercase hex: the link's `fp`. */
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(held.certificate.encoded)
        .joinToString("") { "%02x".format(it) }

    // ---- Test hooks ----
    @Volatile var failReset = false
    /** Forces the status of every ui.fetch answer (e.g. 503). */
    @Volatile var uiFetchStatus: Int? = null
    /** Changes the content of the remote UI's root "/". */
    @Volatile var uiRootVersion = 1
    /** Pause between the pieces of a streamed reply. */
    @Volatile var replyPauseMs = 30L
    @Volatile var offeredVersionCode = 20100
    @Volatile var offeredVersionName = "2.1.0"
    @Volatile var apkStatus = 200

    val uploads: Map<String, ByteArray> get() = uploadsMap
    val serverName: String get() = synchronized(lock) { state.getString("serverName") }
    val eventCount: Int get() = synchronized(lock) { events.size }
    /** Summaries of the pending approvals. */
    val approvals: List<String> get() = synchronized(lock) { state.getJSONArray("approvals").objects().map { it.getString("summary") } }
    fun workspaceName(id: String): String = synchronized(lock) { workspace(id).getString("name") }
    fun agents(workspaceId: String): List<String> = synchronized(lock) { team(workspace(workspaceId)).map { it.getString("name") } }
    fun messages(workspaceId: String): List<String> = synchronized(lock) {
        events.filter { it.optString("kind") == "chat.message" && it.optString("workspaceId") == workspaceId }.map { it.getString("text") }
    }

    /** Adds a pending approval and announces it; returns its id. */
    fun requestApproval(workspaceId: String, agentName: String, summary: String): String = synchronized(lock) {
        val approval = JSONObject().put("id", "ap-" + hex(3)).put("workspaceId", workspaceId)
            .put("agentName", agentName).put("summary", summary)
        state.getJSONArray("approvals").put(approval)
        live("approval.requested", JSONObject().put("approval", approval))
        flush()
        approval.getString("id")
    }

    /** Changes a task's status and broadcasts task.updated. */
    fun emitTaskUpdate(workspaceId: String, taskId: String, status: String): Unit = synchronized(lock) {
        updateTask(workspace(workspaceId), taskId, status)
        flush()
    }

    /** The relay tells its clients that the PC left. */
    fun dropPcFromRelay(): Unit = synchronized(lock) {
        for (c in conns.filter { it.relayed }) c.closeChannel()
    }

    fun pairingLink(relay: Boolean = false, lan: Boolean = true): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        val port = if (lan) pc.port else deadPort
        var link = "caltanor://pair?name=${enc(serverName)}&hosts=127.0.0.1:$port&fp=$fingerprint&token=$pairingToken"
        if (relay) link += "&relay=${enc(relayUrl)}&pc=$pcId&rt=$relayToken"
        return link
    }

    fun stop() {
        timer.shutdownNow()
        synchronized(lock) { conns.toList() }.forEach { it.close() }
        pc.shutdown()
        relay.shutdown()
    }

    private val relayUrl get() = "http://127.0.0.1:${relay.port}"

    private fun start(): StubPc {
        prepareSeed()
        pc.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        pc.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Conn(false))
        }
        relay.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = relayHttp(request.path ?: "")
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        pc.start(loopback, 0)
        relay.start(loopback, 0)
        deadPort = ServerSocket(0, 1, loopback).use { it.localPort }
        return this
    }

    private fun relayHttp(path: String): MockResponse {
        val name = offeredVersionName
        return when (path) {
            "/v2" -> MockResponse().withWebSocketUpgrade(Conn(true))
            "/app/android/latest" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                JSONObject().put("versionCode", offeredVersionCode).put("versionName", name)
                    .put("url", "$relayUrl/app/android/caltanor-$name.apk").toString(),
            )
            "/app/android/caltanor-$name.apk" ->
                if (apkStatus != 200) MockResponse().setResponseCode(apkStatus)
                else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody("PK stand-in APK $name")
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One WebSocket to the PC, direct or through the relay (frames wrapped in channel.frame). */
    internal inner class Conn(val relayed: Boolean) : WebSocketListener() {
        private var socket: WebSocket? = null
        private var joined = !relayed
        /** Device id once auth.pair / auth.login succeeded: only then it gets broadcasts. */
        var device: String? = null

        fun send(text: String) {
            socket?.send(if (relayed) notice("channel.frame", JSONObject().put("frame", text)) else text)
        }

        fun closeChannel() {
            socket?.send(notice("channel.closed", JSONObject()))
            joined = false
            device = null
        }

        fun close() {
            socket?.close(1001, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { socket = webSocket; conns += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                val params = msg.optJSONObject("params") ?: JSONObject()
                when {
                    !relayed -> receive(this, msg)
                    !joined -> {
                        joined = msg.optString("method") == "relay.client" &&
                            params.optString("token") == relayToken && params.optString("pcId") == pcId
                        val reply = JSONObject().put("jsonrpc", "2.0").put("id", -1)
                        if (joined) reply.put("result", JSONObject())
                        else reply.put("error", JSONObject().put("code", -32001).put("message", "Relais : jeton refusé"))
                        webSocket.send(reply.toString())
                    }
                    msg.optString("method") == "channel.send" ->
                        runCatching { JSONObject(params.getString("frame")) }.getOrNull()?.let { receive(this, it) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { conns -= this }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { conns -= this }
        }
    }

    /** Answers one JSON-RPC request, then sends the notifications it queued. */
    private fun receive(conn: Conn, msg: JSONObject) {
        val id = msg.opt("id") ?: return
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", id)
        try {
            reply.put("result", call(conn, msg.optString("method"), msg.optJSONObject("params") ?: JSONObject()) ?: JSONObject.NULL)
        } catch (e: Exception) {
            val code = (e as? RpcError)?.code ?: -32000
            reply.put("error", JSONObject().put("code", code).put("message", e.message ?: "Erreur"))
        }
        conn.send(reply.toString())
        flush()
    }

    /** Sends the queued notifications to every authenticated socket. */
    internal fun flush() {
        for (frame in outbox) for (c in conns) if (c.device != null) c.send(frame)
        outbox.clear()
    }

    /** Runs [action] (under the lock, then flushes) after [steps] reply pauses. */
    internal fun later(steps: Int, action: () -> Unit) {
        timer.schedule({ synchronized(lock) { action(); flush() } }, steps * replyPauseMs, TimeUnit.MILLISECONDS)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val SEED_PATH = "stubs/fr/caltanor/stubs/pc-seed.json"

        /** Starts the PC and the relay on loopback; [seed] is the text of the seed file. */
        fun start(seed: String = File(SEED_PATH).readText()): StubPc = StubPc(seed).start()
    }
}

internal class RpcError(message: String, val code: Int = -32000) : Exception(message)

internal fun notice(method: String, params: JSONObject) =
    JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).toString()

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Start command: runs the stand-in PC until killed and prints its pairing link (LAN + relay). */
fun main() {
    val pc = StubPc.start()
    println(pc.pairingLink(relay = true))
    Thread.currentThread().join()
}
