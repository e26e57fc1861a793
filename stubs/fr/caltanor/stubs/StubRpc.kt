// Stand-in for the PC, used by the tests and the start command: the JSON-RPC methods that the app
// calls, acting on the in-memory state of StubPc (always called under StubPc.lock).
package fr.caltanor.stubs

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val TIME_KEYS = setOf("ts", "at", "eta", "createdAt", "startedAt", "updatedAt", "dueAt", "resetsAt")

private fun fail(message: String): Nothing = throw RpcError(message)

private fun now() = System.currentTimeMillis()

/** Seed times become epoch ms; every agent gets a state and a usage; history gets event ids. */
internal fun StubPc.prepareSeed() {
    fun times(value: Any?) {
        when (value) {
            is JSONArray -> for (i in 0 until value.length()) times(value.opt(i))
            is JSONObject -> for (key in value.keys().asSequence().toList()) {
                val v = value.opt(key)
                if (key in TIME_KEYS && v is Number) value.put(key, now() + (v.toDouble() * 60_000).toLong()) else times(v)
            }
        }
    }
    times(state)
    for (ws in state.getJSONArray("workspaces").objects()) for (agent in team(ws)) addAgentState(ws, agent.getString("id"))
    for (event in state.getJSONArray("history").objects()) events += event.put("id", events.size + 1L)
}

internal fun StubPc.workspace(id: String): JSONObject =
    state.getJSONArray("workspaces").objects().firstOrNull { it.getString("id") == id } ?: fail("Atelier inconnu")

internal fun team(ws: JSONObject) = ws.getJSONArray("team").objects()

private fun chef(ws: JSONObject) = team(ws).first { !it.has("reportsTo") }

private fun agent(ws: JSONObject, id: String) = team(ws).firstOrNull { it.getString("id") == id } ?: fail("Agent inconnu")

private fun addAgentState(ws: JSONObject, agentId: String) {
    fun map(key: String) = ws.optJSONObject(key) ?: JSONObject().also { ws.put(key, it) }
    if (!map("agentStates").has(agentId)) map("agentStates").put(agentId, JSONObject().put("state", "idle"))
    if (!map("usage").has(agentId)) map("usage").put(agentId, JSONObject().put("inputTokens", 0).put("outputTokens", 0)
        .put("cacheReadTokens", 0).put("cacheCreationTokens", 0).put("turns", 0))
}

/** Stores and queues an event with the next id. */
private fun StubPc.emit(kind: String, workspaceId: String?, event: JSONObject = JSONObject()) {
    event.put("id", events.size + 1L).put("kind", kind).put("ts", now())
    if (workspaceId != null) event.put("workspaceId", workspaceId)
    events += event
    outbox += notice("event", event)
}

internal fun StubPc.live(kind: String, params: JSONObject) {
    outbox += notice("live", params.put("kind", kind))
}

private fun StubPc.say(ws: JSONObject, authorId: String, authorName: String, text: String, more: JSONObject = JSONObject()) =
    emit("chat.message", ws.getString("id"), more.put("authorId", authorId).put("authorName", authorName).put("text", text))

private fun StubPc.setStatus(ws: JSONObject, agentId: String, state: String, detail: String? = null) {
    val status = JSONObject().put("state", state).put("detail", detail)
    ws.getJSONObject("agentStates").put(agentId, status)
    live("agent.status", JSONObject().put("workspaceId", ws.getString("id")).put("agentId", agentId).put("status", status))
}

internal fun StubPc.updateTask(ws: JSONObject, taskId: String, status: String) {
    val task = ws.getJSONArray("tasks").objects().firstOrNull { it.getString("id") == taskId } ?: fail("Tâche inconnue")
    task.put("status", status).put("updatedAt", now())
    if (status == "in_progress" && !task.has("startedAt")) task.put("startedAt", now())
    val assignee = team(ws).firstOrNull { it.getString("id") == task.optString("assignee") }
    emit("task.updated", ws.getString("id"), JSONObject().put("task", JSONObject(task.toString()))
        .put("assigneeName", assignee?.getString("name") ?: ""))
}

private fun StubPc.directory(): JSONObject = JSONObject()
    .put("serverName", state.getString("serverName"))
    .put("accounts", state.getJSONArray("accounts"))
    .put("workspaces", state.getJSONArray("workspaces"))
    .put("limits", state.getJSONObject("limits"))
    .put("preferences", JSONObject().put("language", state.getString("language")))
    .put("approvals", state.getJSONArray("approvals"))

private fun counts(ws: JSONObject): JSONObject {
    val tasks = ws.getJSONArray("tasks").objects()
    fun count(status: String) = tasks.count { it.optString("status") == status }
    return JSONObject().put("todo", count("todo")).put("inProgress", count("in_progress"))
        .put("review", count("review")).put("blocked", count("failed")).put("done", count("done"))
}

private fun StubPc.point(ws: JSONObject): JSONObject {
    val seed = state.getJSONObject("points").optJSONObject(ws.getString("id")) ?: JSONObject()
    val names = team(ws).associate { it.getString("id") to it.getString("name") }
    val recent = ws.getJSONArray("tasks").objects().sortedByDescending { it.optLong("updatedAt") }.take(5).map {
        JSONObject(it, arrayOf("id", "title", "status", "assignee", "estimateMinutes", "dueAt", "updatedAt"))
            .put("assigneeName", names[it.optString("assignee")] ?: "")
    }
    return JSONObject().put("updatedAt", now())
        .put("summary", JSONObject().put("text", seed.optString("summary")).put("at", now()))
        .put("counts", counts(ws))
        .put("remainingMinutes", seed.optInt("remainingMinutes"))
        .put("eta", seed.opt("eta") ?: JSONObject.NULL)
        .put("recent", JSONArray(recent))
        .put("decisions", seed.optJSONArray("decisions") ?: JSONArray())
        .put("reports", seed.optJSONArray("reports") ?: JSONArray())
}

private fun portrait(agent: JSONObject): String {
    val hue = Math.floorMod(agent.getString("id").hashCode(), 360)
    return """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 64 64"><circle cx="32" cy="32" r="30" fill="hsl($hue,55%,60%)"/>""" +
        """<text x="32" y="42" font-size="28" text-anchor="middle" fill="#fff">${agent.getString("name").take(1)}</text></svg>"""
}

/** The chef's reply to [text]: a few chat.delta pieces, then the whole message with the same streamId. */
private fun StubPc.reply(ws: JSONObject, text: String, files: List<String>) {
    val wsId = ws.getString("id")
    val chef = chef(ws)
    val chefId = chef.getString("id")
    val whole = (if (text.isBlank()) "Bien reçu." else "Bien reçu : « ${text.trim()} ». Je m'en occupe.") +
        (if (files.isEmpty()) "" else " Fichiers reçus : ${files.joinToString(", ") { it.substringAfterLast('/') }}.")
    val words = whole.split(' ')
    val pieces = words.chunked((words.size + 3) / 4).mapIndexed { i, w -> (if (i > 0) " " else "") + w.joinToString(" ") }
    val streamId = "s-" + UUID.randomUUID()
    // The stream's id and what it has sent so far (kept when STOP cuts it short).
    val token = streamId to StringBuilder()
    streams[wsId] = token
    fun step(n: Int, action: () -> Unit) = later(n) { if (streams[wsId] === token) action() }
    pieces.forEachIndexed { i, piece ->
        step(i + 1) {
            token.second.append(piece)
            live("chat.delta", JSONObject().put("workspaceId", wsId).put("streamId", streamId)
                .put("agentName", chef.getString("name")).put("text", piece))
        }
    }
    step(pieces.size + 1) {
        streams -= wsId
        say(ws, chefId, chef.getString("name"), whole, JSONObject().put("streamId", streamId))
        val usage = ws.getJSONObject("usage").getJSONObject(chefId)
        for ((key, add) in listOf("inputTokens" to 1500 + text.length, "outputTokens" to whole.length, "cacheReadTokens" to 800, "turns" to 1)) {
            usage.put(key, usage.optLong(key) + add)
        }
        live("usage.updated", JSONObject().put("workspaceId", wsId).put("agentId", chefId).put("usage", usage))
        setStatus(ws, chefId, "idle")
    }
}

/** One JSON-RPC method; returns its result (null for a JSON null). */
internal fun StubPc.call(conn: StubPc.Conn, method: String, p: JSONObject): Any? {
    when (method) {
        "auth.pair" -> {
            if (p.optString("token") != pairingToken) fail("Jeton d'appairage invalide ou expiré")
            val id = "dev-" + UUID.randomUUID()
            val token = UUID.randomUUID().toString()
            devices[id] = token
            conn.device = id
            return JSONObject().put("deviceId", id).put("deviceToken", token)
                .put("serverName", state.getString("serverName")).put("appVersion", state.getString("appVersion"))
        }
        "auth.login" -> {
            val id = p.optString("deviceId")
            if (devices[id] == null || devices[id] != p.optString("deviceToken")) fail("Appareil inconnu : appairez-le à nouveau")
            conn.device = id
            return JSONObject().put("appVersion", state.getString("appVersion"))
        }
    }
    if (conn.device == null) fail("Non authentifié")
    val name = p.optString("name").trim()
    if (method == "session.hello") {
        val after = p.optLong("lastEventId")
        return directory().put("events", JSONArray(events.filter { it.getLong("id") > after }))
    }
    if (method == "accounts.list") return directory()
    if (method == "ui.bridge") return JSONObject().put("js", BRIDGE_JS)
    if (method == "pc.rename") {
        if (name.isEmpty()) fail("Nom vide")
        state.put("serverName", name)
        return JSONObject().put("serverName", name)
    }
    if (method == "approval.answer") {
        val list = state.getJSONArray("approvals")
        val index = list.objects().indexOfFirst { it.getString("id") == p.optString("id") }
        if (index < 0) fail("Demande inconnue")
        val approval = list.remove(index) as JSONObject
        live("approval.resolved", JSONObject().put("id", approval.getString("id")))
        val verdict = if (p.optBoolean("allow")) "Autorisé" else "Refusé"
        say(workspace(approval.getString("workspaceId")), "system", "Système", "$verdict : ${approval.getString("summary")}")
        return JSONObject()
    }
    val ws = workspace(p.optString("workspaceId"))
    val wsId = ws.getString("id")
    when (method) {
        "workspace.rename" -> {
            if (name.isEmpty()) fail("Nom vide")
            ws.put("name", name)
            emit("registry.changed", null)
        }
        "chat.send" -> {
            val text = p.optString("text")
            val files = p.optJSONArray("attachments") ?: JSONArray()
            if (text.isBlank() && files.length() == 0) fail("Message vide")
            say(ws, "user", "Vous", text, JSONObject().put("attachments", files))
            val chef = chef(ws)
            setStatus(ws, chef.getString("id"), "working", "répond…")
            emit("agent.tool", wsId, JSONObject().put("agentId", chef.getString("id"))
                .put("agentName", chef.getString("name")).put("tool", "Read").put("detail", "notes.md"))
            reply(ws, text, (0 until files.length()).map { files.getString(it) })
        }
        "file.upload" -> {
            val path = "uploads/" + name.substringAfterLast('/')
            uploadsMap[path] = Base64.getMimeDecoder().decode(p.optString("data"))
            return JSONObject().put("path", path)
        }
        "agent.interrupt" -> {
            // The cut reply ends with what it had said, so the phone's draft closes.
            val chef = chef(ws)
            streams.remove(wsId)?.let { (streamId, sent) ->
                say(ws, chef.getString("id"), chef.getString("name"), "$sent…", JSONObject().put("streamId", streamId))
            }
            setStatus(ws, chef.getString("id"), "idle")
            say(ws, "system", "Système", "Travail interrompu")
        }
        "chat.reset" -> {
            if (failReset) fail("Réinitialisation impossible")
            emit("chat.reset", wsId, JSONObject().put("agentName", chef(ws).getString("name")))
        }
        "point.get" -> return point(ws).also { live("point.updated", JSONObject().put("workspaceId", wsId).put("point", it)) }
        "team.portraits" -> return JSONObject().also { o -> team(ws).forEach { o.put(it.getString("id"), portrait(it)) } }
        "skills.list" -> return JSONArray(state.getJSONArray("skills").objects().map {
            JSONObject(it, arrayOf("id", "role", "department", "model", "avatar")).put("suggested", it.optBoolean("suggested"))
        })
        "agent.hire" -> {
            val skill = state.getJSONArray("skills").objects().firstOrNull { it.getString("id") == p.optString("skill") }
                ?: fail("Compétence inconnue")
            val id = "a-" + UUID.randomUUID().toString().take(8)
            ws.getJSONArray("team").put(JSONObject(skill, arrayOf("name", "role", "avatar", "model")).put("id", id)
                .put("reportsTo", chef(ws).getString("id")).put("skills", JSONArray().put(skill.getString("id"))))
            addAgentState(ws, id)
            emit("registry.changed", null)
        }
        "agent.update" -> {
            val agent = agent(ws, p.optString("agentId"))
            if (name.isEmpty()) fail("Nom vide")
            agent.put("name", name).put("role", p.optString("role")).put("model", p.optString("model"))
            emit("registry.changed", null)
        }
        "agent.remove" -> {
            val agent = agent(ws, p.optString("agentId"))
            if (agent === chef(ws)) fail("La cheffe ne peut pas être retirée")
            val list = ws.getJSONArray("team")
            list.remove(list.objects().indexOf(agent))
            ws.getJSONObject("agentStates").remove(agent.getString("id"))
            ws.getJSONObject("usage").remove(agent.getString("id"))
            emit("registry.changed", null)
        }
        "ui.get" -> {
            val versions = state.getJSONObject("ui").optJSONArray(wsId) ?: return null
            val version = if (p.has("version")) p.getInt("version") else versions.length()
            if (version !in 1..versions.length()) fail("Version inconnue")
            return JSONObject().put("version", version).put("html", versions.getString(version - 1))
        }
        "ui.versions" -> {
            val count = state.getJSONObject("ui").optJSONArray(wsId)?.length() ?: 0
            return JSONArray((1..count).map { JSONObject().put("version", it) })
        }
        "ui.state" -> return JSONObject().put("workspace", ws.getString("name")).put("counts", counts(ws))
            .put("messages", messages(wsId).size)
        "ui.fetch" -> return uiFetch(wsId, p)
        else -> throw RpcError("Méthode inconnue : $method", -32601)
    }
    return JSONObject()
}

private fun StubPc.uiFetch(wsId: String, p: JSONObject): JSONObject {
    fun answer(status: Int, type: String, body: ByteArray) = JSONObject().put("status", status)
        .put("contentType", type).put("body", Base64.getEncoder().encodeToString(body))
    uiFetchStatus?.let { return answer(it, "application/json", """{"detail":"Erreur $it (simulée)"}""".toByteArray()) }
    val path = p.optString("path").substringBefore('?')
    if (p.optString("method", "GET").uppercase() == "POST" && path == "/api/echo") {
        // The request body is text; the answer carries its bytes in base64 like every body.
        return answer(200, p.optString("contentType", "application/json"), p.optString("body").toByteArray())
    }
    val file = state.getJSONObject("files").optJSONObject(wsId)?.optJSONObject(path)
        ?: return answer(404, "text/plain", "Introuvable : $path".toByteArray())
    val text = file.getString("text") + if (path == "/") "\n<!-- v$uiRootVersion -->" else ""
    return answer(200, file.getString("type"), text.toByteArray())
}

/** Defines window.caltanor.call(method, params) over the WebView's CaltanorBridge object. */
private val BRIDGE_JS = """
(function () {
  var next = 0, waiting = {};
  window.caltanor = {
    call: function (method, params) {
      return new Promise(function (resolve, reject) {
        var id = ++next;
        waiting[id] = { resolve: resolve, reject: reject };
        CaltanorBridge.postMessage(JSON.stringify({ id: id, method: method, params: params || {} }));
      });
    }
  };
  window.caltanorReply = function (id, result, error) {
    var w = waiting[id];
    if (!w) return;
    delete waiting[id];
    if (error != null) w.reject(new Error(error)); else w.resolve(result);
  };
  window.onerror = function (message) { window.caltanor.call("error", { message: String(message) }); };
})();
""".trimIndent()
