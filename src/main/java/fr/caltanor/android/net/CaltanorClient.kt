package fr.caltanor.android.net

import android.util.Base64
import fr.caltanor.android.data.Account
import fr.caltanor.android.data.Approval
import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.data.Draft
import fr.caltanor.android.data.PairingInfo
import fr.caltanor.android.data.Point
import fr.caltanor.android.data.RateLimit
import fr.caltanor.android.data.Relay
import fr.caltanor.android.data.SavedServer
import fr.caltanor.android.data.ServerStore
import fr.caltanor.android.data.Skill
import fr.caltanor.android.data.TaskLine
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.data.parseAccounts
import fr.caltanor.android.data.parseAgentStatus
import fr.caltanor.android.data.parseApproval
import fr.caltanor.android.data.parseChatItem
import fr.caltanor.android.data.parseLimits
import fr.caltanor.android.data.parseLimitsByAccount
import fr.caltanor.android.data.parsePoint
import fr.caltanor.android.data.parseSkills
import fr.caltanor.android.data.parseUsage
import fr.caltanor.android.data.parseWorkspaces
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pont vers un PC Caltanor : connexion (directe ou par relais), état observable
 * pour l'UI et appels JSON-RPC.
 *
 * Réseau : appelé depuis une coroutine. Les frames JSON-RPC arrivent de façon
 * asynchrone sur OkHttp et sont routées vers les appels en attente (par id).
 */
class CaltanorClient(
    private val store: ServerStore,
    private val scope: CoroutineScope,
) {
    private val _status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /** Le PC actif (celui affiché). Null sans PC appairé. */
    private val _server = MutableStateFlow(store.load())
    val server: StateFlow<SavedServer?> = _server.asStateFlow()

    /** Tous les PC appairés. */
    private val _servers = MutableStateFlow(store.all())
    val servers: StateFlow<List<SavedServer>> = _servers.asStateFlow()

    private val _accounts = MutableStateFlow<List<Account>>(emptyList())
    val accounts: StateFlow<List<Account>> = _accounts.asStateFlow()

    private val _workspaces = MutableStateFlow<List<Workspace>>(emptyList())
    val workspaces: StateFlow<List<Workspace>> = _workspaces.asStateFlow()

    /** Flux fusionné (messages + lignes de tâches), dédoublonné par id et trié. */
    private val _items = MutableStateFlow<List<ChatItem>>(emptyList())
    val items: StateFlow<List<ChatItem>> = _items.asStateFlow()

    /** Texte cumulé d'un message en écriture (agent), en direct, par streamId. */
    private val _drafts = MutableStateFlow<Map<String, Draft>>(emptyMap())
    val drafts: StateFlow<Map<String, Draft>> = _drafts.asStateFlow()

    /** Version du serveur Caltanor, si le PC l'annonce. */
    private val _serverVersion = MutableStateFlow<String?>(null)
    val serverVersion: StateFlow<String?> = _serverVersion.asStateFlow()

    /** Demandes d'approbation en attente. */
    private val _approvals = MutableStateFlow<List<Approval>>(emptyList())
    val approvals: StateFlow<List<Approval>> = _approvals.asStateFlow()

    /** Langue des agents, telle que donnée par les préférences du serveur. */
    private val _language = MutableStateFlow("fr")
    val language: StateFlow<String> = _language.asStateFlow()

    /** Limites d'usage de chaque compte (clé = accountId). */
    private val _limits = MutableStateFlow<Map<String, List<RateLimit>>>(emptyMap())
    val limits: StateFlow<Map<String, List<RateLimit>>> = _limits.asStateFlow()

    /** Point par atelier (clé = workspaceId). */
    private val _points = MutableStateFlow<Map<String, Point>>(emptyMap())
    val points: StateFlow<Map<String, Point>> = _points.asStateFlow()

    /**
     * Texte à lire à voix haute : les fragments des agents au fil du direct
     * ([Chunk]) et le message final ([Final]).
     */
    sealed interface Spoken {
        data class Chunk(val workspaceId: String, val streamId: String, val text: String) : Spoken
        data class Final(val message: ChatMessage) : Spoken
    }

    /**
     * tryEmit never suspends the calling thread. Once 256 items are waiting for a slow collector,
     * further ones are dropped; with no collector at all, emissions are discarded.
     */
    private val _spoken = MutableSharedFlow<Spoken>(extraBufferCapacity = 256)
    val spoken: SharedFlow<Spoken> = _spoken.asSharedFlow()

    @Volatile private var socket: WebSocket? = null

    /** Vrai quand la socket courante passe par le relais (trames enveloppées). */
    @Volatile private var viaRelay = false

    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()
    private val nextId = AtomicInteger()
    private val connectLock = Mutex()

    @Volatile private var lastEventId: Long = 0L
    @Volatile private var retries = 0
    private var retryJob: Job? = null
    @Volatile private var foreground = false

    // ---- Cycle de vie ----

    /** App au premier plan : connexion au PC (sans effet sans PC appairé), lancée sur le scope. */
    fun onForeground() {
        foreground = true
        // The backoff starts again from RETRY_MIN_MS.
        retries = 0
        scope.launch { connect() }
    }

    /** App en arrière-plan : on coupe la connexion. */
    fun onBackground() {
        foreground = false
        // The pending retry is cancelled first; scheduleRetry also refuses while foreground is
        // false.
        retryJob?.cancel()
        closeSocket(ConnectionStatus.Disconnected)
    }

    // ---- Appairage ----

    /** Appaire le PC décrit par [info], enregistre l'adresse, puis ouvre la session. */
    suspend fun pair(info: PairingInfo, deviceName: String) {
        connectLock.withLock {
            // Any open socket is closed first, so its pending calls fail and its callbacks stop
            // acting.
            closeSocket(ConnectionStatus.Connecting)
            _status.value = ConnectionStatus.Connecting
            try {
                openSocket(info.hosts, info.fingerprint, info.relay)
                val result = call(
                    "auth.pair",
                    JSONObject().put("token", info.token).put("deviceName", deviceName),
                ) as JSONObject
                // An absent or empty appVersion is stored as null.
                _serverVersion.value = result.optString("appVersion").ifEmpty { null }
                val saved = SavedServer(
                    name = result.optString("serverName", info.serverName),
                    hosts = info.hosts,
                    fingerprint = info.fingerprint,
                    deviceId = result.getString("deviceId"),
                    deviceToken = result.getString("deviceToken"),
                    relay = info.relay,
                )
                store.save(saved)
                _servers.value = store.all()
                _server.value = saved
                // Starting from 0 makes session.hello replay the new PC's whole history.
                lastEventId = 0
                _items.value = emptyList()           // on repart du PC : pas de fil d'un autre
                startSession(saved.name)
            } catch (error: Exception) {
                // Unlike connect(), a failed pairing does not schedule a retry.
                closeSocket(ConnectionStatus.Failed(error.message ?: "Échec de l'appairage"))
            }
        }
    }

    /**
     * Se connecte au PC appairé, s'authentifie et charge l'annuaire + l'historique.
     * Relancé automatiquement sur erreur (backoff exponentiel).
     */
    suspend fun connect() {
        connectLock.withLock {
            val saved = _server.value ?: return
            // Déjà connecté : rien à faire (un seul démarrage de session à la fois).
            if (socket != null) return
            _status.value = ConnectionStatus.Connecting
            try {
                openSocket(saved.hosts, saved.fingerprint, saved.relay)
                // Passée en arrière-plan pendant l'ouverture : onBackground n'avait rien à fermer.
                if (!foreground) return closeSocket(ConnectionStatus.Disconnected)
                val result = call(
                    "auth.login",
                    JSONObject().put("deviceId", saved.deviceId).put("deviceToken", saved.deviceToken),
                ) as JSONObject
                _serverVersion.value = result.optString("appVersion").ifEmpty { null }
                startSession(saved.name)
            } catch (error: Exception) {
                closeSocket(ConnectionStatus.Failed(error.message ?: "Connexion impossible"))
                // scheduleRetry only launches a delayed job, so it does not try to take
                // connectLock while it is held here.
                scheduleRetry()
            }
        }
    }

    /** Oublie le PC appairé courant et se retire de la liste des PC enregistrés. */
    fun forget() {
        _server.value?.let { store.remove(it.deviceId) }
        useServer(store.load())
    }

    /** Bascule sur un autre PC enregistré, déjà appairé (pas besoin de re-scanner). */
    fun switchTo(deviceId: String) {
        // Switching to the PC that is already active would wipe its state for nothing.
        if (_server.value?.deviceId == deviceId) return
        store.setActive(deviceId)
        useServer(store.load())
    }

    /** Repart d'une ardoise propre sur [server], puis s'y reconnecte au premier plan. */
    private fun useServer(server: SavedServer?) {
        retryJob?.cancel()
        closeSocket(ConnectionStatus.Disconnected)
        _server.value = server
        _servers.value = store.all()
        _accounts.value = emptyList()
        _workspaces.value = emptyList()
        _items.value = emptyList()
        _drafts.value = emptyMap()
        _limits.value = emptyMap()
        _points.value = emptyMap()
        _approvals.value = emptyList()
        _serverVersion.value = null
        lastEventId = 0
        // In the background, onForeground() connects later instead.
        if (server != null && foreground) scope.launch { connect() }
    }

    // ---- Actions (appelées depuis l'UI) ----

    /** Renomme le PC ; le nom renvoyé par le serveur est appliqué localement. */
    suspend fun renamePc(name: String) {
        val result = call("pc.rename", JSONObject().put("name", name)) as JSONObject
        updateServerName(result.optString("serverName"))
    }

    private fun updateServerName(name: String) {
        val current = _server.value ?: return
        // optString gives an empty string when serverName is absent. Blank or unchanged names are
        // ignored.
        if (name.isNotBlank() && name != current.name) {
            val renamed = current.copy(name = name)
            store.save(renamed)
            _server.value = renamed
            _servers.value = store.all()
        }
    }

    /** Renomme un espace de travail. */
    suspend fun renameWorkspace(workspaceId: String, name: String) {
        call("workspace.rename", JSONObject().put("workspaceId", workspaceId).put("name", name))
    }

    /**
     * Envoie un message [text]. [attachments] liste les chemins déposés sur le
     * PC (via [upload]).
     */
    suspend fun send(workspaceId: String, text: String, attachments: List<String> = emptyList()) {
        val params = JSONObject().put("workspaceId", workspaceId).put("text", text)
        // attachments is always sent, as an empty array when there are none.
        params.put("attachments", JSONArray(attachments))
        call("chat.send", params)
    }

    /** Dépose [bytes] sur le PC pour l'atelier, puis renvoie son chemin. */
    suspend fun upload(workspaceId: String, name: String, bytes: ByteArray): String {
        // NO_WRAP keeps the Base64 on one line. It grows the payload by 4/3, so 3 000 bytes become
        // 4 000 characters.
        val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val res = call(
            "file.upload",
            JSONObject().put("workspaceId", workspaceId).put("name", name).put("data", data),
        ) as JSONObject
        return res.getString("path")
    }

    /**
     * Version et HTML de la vue d'un atelier, ou `null` si le PC n'en renvoie
     * pas. [version] demande une version précise ; omise, le serveur choisit.
     */
    suspend fun ui(workspaceId: String, version: Int? = null): Pair<Int, String>? {
        val params = JSONObject().put("workspaceId", workspaceId)
        version?.let { params.put("version", it) }
        val res = call("ui.get", params) as? JSONObject ?: return null
        // getInt and getString throw if the result lacks version or html.
        return res.getInt("version") to res.getString("html")
    }

    /** Script JS du pont de la vue. */
    suspend fun uiBridge(): String =
        (call("ui.bridge", JSONObject()) as JSONObject).getString("js")

    /**
     * Requête réseau d'une vue de [workspaceId], relayée par le PC. Seuls le
     * chemin, la méthode, le type de contenu et le corps de [request] sont transmis.
     */
    suspend fun uiFetch(workspaceId: String, request: JSONObject): JSONObject {
        val params = JSONObject().put("workspaceId", workspaceId).put("path", request.getString("path"))
        for (key in listOf("method", "contentType", "body")) {
            // Keys that are missing or hold a JSON null are left out.
            if (request.has(key) && !request.isNull(key)) params.put(key, request.get(key))
        }
        // Plus long que le délai par défaut des appels.
        return call("ui.fetch", params, timeoutMs = UI_FETCH_TIMEOUT_MS) as JSONObject
    }

    /** Versions archivées de la vue d'un atelier. */
    suspend fun uiVersions(workspaceId: String): List<Int> {
        val res = call("ui.versions", JSONObject().put("workspaceId", workspaceId)) as JSONArray
        return (0 until res.length()).map { res.getJSONObject(it).getInt("version") }
    }

    /** État enregistré de la vue, tel que renvoyé par le serveur, en texte. */
    suspend fun uiState(workspaceId: String): String =
        call("ui.state", JSONObject().put("workspaceId", workspaceId)).toString()

    /** Répond à une demande d'approbation. */
    suspend fun answerApproval(id: String, allow: Boolean) {
        call("approval.answer", JSONObject().put("id", id).put("allow", allow))
    }

    /** Le point d'un atelier, aussi gardé dans [points]. */
    suspend fun point(workspaceId: String): Point {
        val res = call("point.get", JSONObject().put("workspaceId", workspaceId)) as JSONObject
        return parsePoint(res).also { p -> _points.update { it + (workspaceId to p) } }
    }

    /** Portraits de l'équipe d'un atelier, par clé. */
    suspend fun portraits(workspaceId: String): Map<String, String> {
        val obj = call("team.portraits", JSONObject().put("workspaceId", workspaceId)) as JSONObject
        return obj.keys().asSequence().associateWith { obj.getString(it) }
    }

    /** Skills disponibles pour un atelier. */
    suspend fun skills(workspaceId: String): List<Skill> {
        val arr = call("skills.list", JSONObject().put("workspaceId", workspaceId)) as JSONArray
        return parseSkills(arr)
    }

    // ---- Gestion de l'équipe ----

    /** Engage un membre depuis un skill. */
    suspend fun hire(workspaceId: String, skill: String) {
        call("agent.hire", JSONObject().put("workspaceId", workspaceId).put("skill", skill))
    }

    /** Renomme / re-rôle / re-modèle un membre. */
    suspend fun updateAgent(workspaceId: String, agentId: String, name: String, role: String, model: String) {
        call(
            "agent.update",
            JSONObject().put("workspaceId", workspaceId).put("agentId", agentId)
                .put("name", name).put("role", role).put("model", model),
        )
    }

    /** Retire un membre de l'atelier. */
    suspend fun removeAgent(workspaceId: String, agentId: String) {
        call("agent.remove", JSONObject().put("workspaceId", workspaceId).put("agentId", agentId))
    }

    /** STOP : interrompt le travail en cours sur le PC. */
    suspend fun interrupt(workspaceId: String) {
        call("agent.interrupt", JSONObject().put("workspaceId", workspaceId))
    }

    /** Vide la conversation d'un atelier. */
    suspend fun resetChat(workspaceId: String) {
        call("chat.reset", JSONObject().put("workspaceId", workspaceId))
    }

    // ---- Session (authentifiée) ----

    private suspend fun startSession(serverName: String) {
        val hello = call("session.hello", JSONObject().put("lastEventId", lastEventId)) as JSONObject
        applyDirectory(hello)
        // Drafts from before this session are dropped, and new deltas rebuild them.
        _drafts.value = emptyMap()
        // Rejoue l'écart de conversation (messages + tâches) manqué hors ligne.
        val events = hello.getJSONArray("events")
        // History is replayed with live = false, so it is not read aloud again.
        for (index in 0 until events.length()) handleEvent(events.getJSONObject(index), live = false)
        // The backoff resets only once the whole session is up. So a login that succeeds followed
        // by a hello that fails keeps lengthening the delay.
        retries = 0
        _status.value = ConnectionStatus.Connected(serverName)
    }

    private fun applyDirectory(directory: JSONObject) {
        _accounts.value = parseAccounts(directory.getJSONArray("accounts"))
        _workspaces.value = parseWorkspaces(directory.getJSONArray("workspaces"))
        _limits.value = parseLimitsByAccount(directory.optJSONObject("limits"))
        updateServerName(directory.optString("serverName"))
        // Langue des agents : sans valeur, on garde la langue courante.
        directory.optJSONObject("preferences")?.optString("language")?.takeIf { it.isNotEmpty() }?.let {
            _language.value = it
        }
        // Approvals are replaced only when the array is present; without it, the current list is
        // kept.
        directory.optJSONArray("approvals")?.let { arr ->
            _approvals.value = (0 until arr.length()).map { parseApproval(arr.getJSONObject(it)) }
        }
    }

    private fun handleEvent(event: JSONObject, live: Boolean) {
        val id = event.getLong("id")
        // lastEventId only grows, so replayed or out-of-order events never move it back;
        // session.hello resumes after it.
        if (id > lastEventId) lastEventId = id
        // Changement d'annuaire : on relit l'annuaire complet.
        if (event.optString("kind") == "registry.changed") {
            // The directory is reloaded in a new coroutine because call() suspends, and this can
            // run on an OkHttp listener thread. A failure is swallowed, and the event is not
            // treated as a chat item.
            scope.launch { runCatching { applyDirectory(call("accounts.list", JSONObject()) as JSONObject) } }
            return
        }
        // Events that parseChatItem does not recognize stop here, after lastEventId has been
        // updated. Items are kept unique by id and sorted: ids [1, 3] plus 2 give [1, 2, 3], and a
        // second copy of 3 leaves the list unchanged. A TaskLine also replaces the task with the
        // same id in its workspace.
        val item = parseChatItem(event) ?: return
        // Ajoute (par id, dédoublonné) puis garde la liste triée.
        _items.update { current ->
            if (current.any { it.id == item.id }) current
            else (current + item).sortedBy { it.id }
        }
        // La ligne porte sa propre version de la tâche : on la pose sur l'atelier.
        if (item is TaskLine) updateWorkspace(item.workspaceId) { ws ->
            ws.copy(tasks = (ws.tasks.filter { it.id != item.task.id } + item.task).sortedBy { it.id })
        }
        // Any ChatMessage with a streamId ends that stream's draft.
        val closedStream = (item as? ChatMessage)?.streamId
        // Une version finale arrivée remplace le brouillon.
        if (closedStream != null) _drafts.update { it - closedStream }
        // Lecture à voix haute en direct uniquement : un rejeu de l'historique
        // ne doit pas être relu.
        if (live && item is ChatMessage) _spoken.tryEmit(Spoken.Final(item))
    }

    private fun handleLive(message: JSONObject) {
        // An event without workspaceId gets an empty id, which matches no workspace in
        // updateWorkspace.
        val workspaceId = message.optString("workspaceId")
        when (message.optString("kind")) {
            "point.updated" -> _points.update {
                it + (workspaceId to parsePoint(message.getJSONObject("point")))
            }
            "ui.updated" -> updateWorkspace(workspaceId) {
                it.copy(uiVersion = message.getInt("version"))
            }
            "approval.requested" -> {
                // Nouvelle demande : remplace celle de même id.
                val approval = parseApproval(message.getJSONObject("approval"))
                // Replacing an approval also moves it to the end of the list.
                _approvals.update { list -> (list.filter { it.id != approval.id }) + approval }
            }
            "approval.resolved" -> _approvals.update { list ->
                list.filter { it.id != message.getString("id") }
            }
            "usage.updated" -> updateWorkspace(workspaceId) { ws ->
                ws.copy(usage = ws.usage + (message.getString("agentId") to parseUsage(message.getJSONObject("usage"))))
            }
            "agent.status" -> updateWorkspace(workspaceId) { ws ->
                ws.copy(agentStates = ws.agentStates + (message.getString("agentId") to parseAgentStatus(message.getJSONObject("status"))))
            }
            "chat.delta" -> {
                val streamId = message.getString("streamId")
                val delta = message.getString("text")
                val speaker = message.optString("agentName")
                // Deltas are appended per streamId: "Bon" then "jour" give the draft "Bonjour".
                // The speaker and workspace come from the latest delta.
                _drafts.update { current ->
                    val cumulated = (current[streamId]?.text ?: "") + delta
                    current + (streamId to Draft(streamId, workspaceId, speaker, cumulated))
                }
                // Le fragment part aussi vers la lecture à voix haute.
                _spoken.tryEmit(Spoken.Chunk(workspaceId, streamId, delta))
            }
            // Nouveau relevé des limites d'un compte.
            "limits.updated" -> {
                val account = message.getString("accountId")
                _limits.update { it + (account to parseLimits(message.getJSONArray("limits"))) }
            }
        }
    }

    /** Applique [transform] au seul atelier [id], en remplaçant la liste. */
    private fun updateWorkspace(id: String, transform: (Workspace) -> Workspace) {
        // An unknown id leaves the list unchanged.
        _workspaces.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    // ---- Transport (LAN épinglé, repli relais) ----

    private fun scheduleRetry() {
        // There is no retry in the background; onForeground() restarts the connection itself.
        if (!foreground) return
        retryJob?.cancel()
        // The delay doubles per attempt from RETRY_MIN_MS and stops at RETRY_MAX_MS: retries 0, 1,
        // 2, 3 and 4+ give 500, 1000, 2000, 4000 and 8000 ms. Capping the shift at 4 keeps it
        // small however high retries climbs.
        val delay = minOf(RETRY_MAX_MS, RETRY_MIN_MS shl retries.coerceAtMost(4))
        retries++
        retryJob = scope.launch {
            kotlinx.coroutines.delay(delay)
            connect()
        }
    }

    /**
     * Ouvre une socket vers le PC en tentant toutes les adresses connues
     * (certificat épinglé sur [fingerprint]) et le relais s'il existe ; garde
     * la première qui aboutit.
     */
    private suspend fun openSocket(hosts: List<String>, fingerprint: String, relay: Relay?) {
        // This IllegalArgumentException is caught by pair() and connect() like a network failure.
        require(hosts.isNotEmpty() || relay != null) { "Aucune adresse pour ce PC" }
        val opened = CompletableDeferred<Pair<WebSocket, Boolean>>()
        val failures = AtomicInteger()
        // There is one candidate per address plus one for the relay. For example, two hosts and a
        // relay give 3, so the third failure ends the attempt.
        val candidates = hosts.size + if (relay != null) 1 else 0

        // Échec d'une route : seule la dernière en échec fait échouer l'ouverture.
        fun routeFailed(error: Throwable) {
            // Every route that fails before one opens counts once. The open fails only when all
            // candidates have failed, and it reports the last error. A failure after a route has
            // won has no effect, because opened is already complete.
            if (!opened.isCompleted && failures.incrementAndGet() == candidates) {
                opened.completeExceptionally(IOException("PC injoignable (${error.message})", error))
            }
        }

        val lan = PinnedTls.client(fingerprint)
        for (host in hosts) {
            lan.newWebSocket(
                Request.Builder().url("wss://$host").build(),
                object : WebSocketListener() {
                    // complete() succeeds only for the first route to open. Sockets that open
                    // later are closed with code 1000.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // Une autre route a déjà abouti : celle-ci est de trop.
                        if (!opened.complete(webSocket to false)) webSocket.close(1000, null)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Only the socket stored in socket delivers frames; losing routes and
                        // older sockets are ignored.
                        if (socket === webSocket) onText(text)
                    }

                    // OkHttp calls onClosed only once the close is answered.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (socket === webSocket) onSocketLost(null)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // Before a route is chosen, a failure counts against the attempt. Once a
                        // socket is chosen, only its own failure is treated as a lost connection.
                        if (socket === webSocket) onSocketLost(t.message) else routeFailed(t)
                    }
                },
            )
        }
        if (relay != null) {
            val hello = JSONObject().put("jsonrpc", "2.0").put("id", RELAY_OPEN_ID)
                .put("method", "relay.client")
                .put("params", JSONObject().put("token", relay.token).put("pcId", relay.pcId))
            PinnedTls.publicClient().newWebSocket(
                Request.Builder().url(relay.socketUrl).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The relay socket does not count as open at onOpen. It only competes once
                        // the relay answers this request without error.
                        webSocket.send(hello.toString())
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (socket === webSocket) {
                            onRelayText(text)
                            return
                        }
                        // Réponse du relais à la demande d'ouverture.
                        val reply = runCatching { JSONObject(text) }.getOrNull() ?: return
                        // RPC ids come from nextId.incrementAndGet() and start at 1, so they never
                        // equal RELAY_OPEN_ID (-1). optInt gives 0 for a missing id, which is
                        // ignored too.
                        if (reply.optInt("id") != RELAY_OPEN_ID) return
                        val error = reply.optJSONObject("error")
                        if (error != null) {
                            webSocket.close(1000, null)
                            routeFailed(IOException(error.optString("message", "Erreur")))
                        } else if (!opened.complete(webSocket to true)) {
                            webSocket.close(1000, null)
                        }
                    }

                    // OkHttp calls onClosed only once the close is answered.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (socket === webSocket) onSocketLost(null)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (socket === webSocket) onSocketLost(t.message) else routeFailed(t)
                    }
                },
            )
        }
        // After CONNECT_TIMEOUT_MS (8 s) this throws a TimeoutCancellationException, which pair()
        // and connect() catch like any other failure. opened is then cancelled, so a route that
        // opens later fails to complete it and is closed.
        val (chosen, viaRelay) = try { withTimeout(CONNECT_TIMEOUT_MS) { opened.await() } } finally { opened.cancel() }
        // viaRelay is written before socket, so any call() that sees the new socket already wraps
        // its frames for the relay. Both fields are volatile, so this order holds across threads.
        this.viaRelay = viaRelay
        socket = chosen
    }

    /** Trame reçue du relais. */
    private fun onRelayText(text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
        // channel.frame carries a PC frame, which is handled like a direct one. On channel.closed,
        // the socket is closed and the loss reported, which clears socket and schedules a retry.
        when (frame.optString("method")) {
            "channel.frame" -> frame.optJSONObject("params")?.optString("frame")?.let(::onText)
            // Le PC a quitté le relais.
            "channel.closed" -> { socket?.close(1000, null); onSocketLost("Le PC s'est déconnecté du serveur") }
        }
    }

    /** Écrit une trame JSON-RPC, enveloppée pour le relais si la socket passe par lui. */
    private fun sendToPc(ws: WebSocket, text: String): Boolean {
        // Frames go to the relay as a notification without an id, so the relay sends no reply of
        // its own.
        if (viaRelay) {
            val wrapped = JSONObject().put("jsonrpc", "2.0").put("method", "channel.send")
                .put("params", JSONObject().put("frame", text)).toString()
            return ws.send(wrapped)
        }
        return ws.send(text)
    }

    private fun onText(text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        // A frame with a non-null id is a reply; frames without one are notifications routed by
        // method. A reply whose id is no longer pending, because it timed out or failed, is
        // dropped.
        if (message.has("id") && !message.isNull("id")) {
            // Réponse à une requête en attente.
            val deferred = pending.remove(message.getInt("id"))
            deferred?.complete(message)
        } else {
            when (message.optString("method")) {
                "event" -> handleEvent(message.getJSONObject("params"), live = true)
                "live" -> handleLive(message.getJSONObject("params"))
            }
        }
    }

    private fun onSocketLost(reason: String?) {
        // The field is cleared first, so call() fails at once and a later connect() is not skipped
        // as already connected.
        socket = null
        failPending()
        // A null reason means a normal close, shown as Disconnected rather than Failed.
        _status.value = if (reason == null) ConnectionStatus.Disconnected
        else ConnectionStatus.Failed(reason)
        scheduleRetry()
    }

    /** Requête JSON-RPC suspendue jusqu'à la réponse (ou l'échec), plafonnée à [timeoutMs]. */
    private suspend fun call(method: String, params: JSONObject, timeoutMs: Long = CALL_TIMEOUT_MS): Any? {
        val ws = socket ?: throw IOException("Non connecté")
        val id = nextId.incrementAndGet()
        val deferred = CompletableDeferred<JSONObject>()
        // The deferred is registered before sending, so a reply that arrives before await() still
        // finds it.
        pending[id] = deferred
        val frame = JSONObject().put("jsonrpc", "2.0").put("id", id)
            .put("method", method).put("params", params).toString()
        // send() returns false when OkHttp will not queue the frame, for instance when the socket
        // is closing or closed or its outgoing queue is full. No reply can come, so the id is
        // dropped at once.
        if (!sendToPc(ws, frame)) {
            pending.remove(id)
            throw IOException("Envoi impossible")
        }
        val response = try {
            withTimeout(timeoutMs) { deferred.await() }
        } finally {
            // The id is removed on every exit, including timeout and cancellation, so pending only
            // holds calls still waiting.
            pending.remove(id)
        }
        val error = response.opt("error")
        // A JSON-RPC error object becomes an RpcException carrying its message. Otherwise the
        // result is returned, which is null when the response has none.
        if (error is JSONObject) throw RpcException(error.optString("message", "Erreur"))
        return response.opt("result")
    }

    /** Coupe la socket, fait échouer les appels en attente et passe au statut donné. */
    private fun closeSocket(newStatus: ConnectionStatus) {
        // The field is cleared before close(). The listeners only act when socket === webSocket,
        // so this socket's own onClosed or onFailure never reaches onSocketLost and schedules no
        // retry.
        val toClose = socket
        socket = null
        toClose?.close(1000, null)
        failPending()
        _status.value = newStatus
    }

    private fun failPending() {
        val error = IOException("Connexion perdue")
        // Every waiting call fails with the same IOException, then the map is emptied.
        for (deferred in pending.values) deferred.completeExceptionally(error)
        pending.clear()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 8_000L
        /** Délai par défaut d'un RPC. */
        const val CALL_TIMEOUT_MS = 15_000L
        /** Délai d'un `ui.fetch`. */
        const val UI_FETCH_TIMEOUT_MS = 60_000L
        const val RETRY_MIN_MS = 500L
        const val RETRY_MAX_MS = 8_000L
        /** Id JSON-RPC de la demande d'ouverture auprès du relais. */
        const val RELAY_OPEN_ID = -1
    }
}
