/*
 * Turns JSON payloads into the app's model objects using Android's built-in org.json. Each public
 * parse function takes a JSONObject or JSONArray and builds the matching model. Nested parsers
 * reuse the smaller ones: workspaces call parseTask, parseAgentStatus and parseUsage, and points
 * call parseTaskStatus. Required fields are read with get*, which throws JSONException when they
 * are missing, and optional ones with opt* and a default. The functions hold no state and can be
 * called in any order.
 */
package fr.caltanor.android.data

import org.json.JSONArray
import org.json.JSONObject

// =====================================================================================
//  Parsing JSON (org.json intégré à Android — pas de dépendance)
// =====================================================================================

private fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

/**
 * Each element must be an object with string "id" and "name". A missing key throws instead of
 * being skipped.
 */
fun parseAccounts(array: JSONArray) = array.map {
    Account(it.getString("id"), it.getString("name"))
}

/**
 * Any state string other than the three listed, including a missing one, maps to STOPPED. An empty
 * detail becomes null.
 */
fun parseAgentStatus(o: JSONObject) = AgentStatus(
    state = when (o.optString("state")) {
        "idle" -> AgentState.IDLE
        "working" -> AgentState.WORKING
        "error" -> AgentState.ERROR
        else -> AgentState.STOPPED
    },
    detail = o.optString("detail").ifEmpty { null },
)

/**
 * A missing counter reads as 0 through optLong, so absent usage looks the same as zero usage.
 */
fun parseUsage(o: JSONObject) = Usage(
    inputTokens = o.optLong("inputTokens"),
    outputTokens = o.optLong("outputTokens"),
    cacheReadTokens = o.optLong("cacheReadTokens"),
    cacheCreationTokens = o.optLong("cacheCreationTokens"),
    turns = o.optLong("turns"),
)

/**
 * The isNull checks exist because optDouble would give NaN and optLong would give 0 for an absent
 * value. isNull is true both for a missing key and for an explicit JSON null.
 */
fun parseLimits(array: JSONArray) = array.map {
    RateLimit(
        kind = it.optString("kind"),
        // utilization/resetsAt peuvent être absents ou null
        utilization = if (it.isNull("utilization")) null else it.optDouble("utilization"),
        resetsAt = if (it.isNull("resetsAt")) null else it.optLong("resetsAt"),
    )
}

/**
 * Keys of the object are account ids, and each value must be an array of limits. For example,
 * {"a1":[...]} gives mapOf("a1" to listOf(...)). A null object yields an empty map.
 */
fun parseLimitsByAccount(o: JSONObject?): Map<String, List<RateLimit>> {
    if (o == null) return emptyMap()
    return o.keys().asSequence().associateWith { parseLimits(o.getJSONArray(it)) }
}

/**
 * Same key-by-key pattern as parseLimitsByAccount, but each value must be an object, and it is
 * passed to the given transform.
 */
private fun <T> mapValues(o: JSONObject?, transform: (JSONObject) -> T): Map<String, T> {
    if (o == null) return emptyMap()
    return o.keys().asSequence().associateWith { transform(o.getJSONObject(it)) }
}

/**
 * A workspace counts as available unless "available" is present and false. A missing team, tasks
 * or skills array becomes an empty list. A missing reportsTo becomes null. A null or missing
 * uiVersion stays null instead of 0, and uiUrl is null when it is null, missing or empty.
 */
fun parseWorkspaces(array: JSONArray) = array.map { o ->
    Workspace(
        id = o.getString("id"),
        accountId = o.getString("accountId"),
        name = o.getString("name"),
        path = o.getString("path"),
        available = o.optBoolean("available", true),
        team = o.optJSONArray("team")?.map { t ->
            Agent(
                id = t.getString("id"),
                name = t.getString("name"),
                role = t.optString("role"),
                avatar = t.optString("avatar"),
                model = t.optString("model"),
                reportsTo = t.optString("reportsTo").ifEmpty { null },
                skills = t.optJSONArray("skills")
                    ?.let { s -> (0 until s.length()).map { s.getString(it) } }
                    ?: emptyList(),
            )
        } ?: emptyList(),
        tasks = o.optJSONArray("tasks")?.map { parseTask(it) } ?: emptyList(),
        uiVersion = if (o.isNull("uiVersion")) null else o.optInt("uiVersion"),
        uiUrl = if (o.isNull("uiUrl")) null else o.optString("uiUrl").ifEmpty { null },
        agentStates = mapValues(o.optJSONObject("agentStates")) { parseAgentStatus(it) },
        usage = mapValues(o.optJSONObject("usage")) { parseUsage(it) },
    )
}

/**
 * Returns null for any kind it does not show, so callers must skip nulls. "id" is read first and
 * throws even for those kinds if it is missing.
 */
fun parseChatItem(event: JSONObject): ChatItem? {
    val id = event.getLong("id")
    // An absent workspaceId gives an empty string, not null.
    val workspaceId = event.optString("workspaceId")
    // Only "chat.message" and "task.updated" require extra fields (author and text, or a nested
    // task object), and they throw when these are missing. The other kinds fall back to empty
    // strings.
    return when (event.optString("kind")) {
        "chat.message" -> ChatMessage(
            id = id, workspaceId = workspaceId,
            authorId = event.getString("authorId"),
            authorName = event.getString("authorName"),
            text = event.getString("text"),
            ts = event.optLong("ts"),
            streamId = event.optString("streamId").ifEmpty { null },
            attachments = event.optJSONArray("attachments")
                ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: emptyList(),
        )
        "agent.tool" -> ToolUse(
            id = id, workspaceId = workspaceId,
            agentId = event.optString("agentId"),
            agentName = event.optString("agentName"),
            tool = event.optString("tool"),
            detail = event.optString("detail"),
        )
        "task.updated" -> TaskLine(
            id = id, workspaceId = workspaceId,
            task = parseTask(event.getJSONObject("task")),
            assigneeName = event.optString("assigneeName"),
        )
        "chat.reset" -> ChatReset(
            id = id, workspaceId = workspaceId,
            agentName = event.optString("agentName"),
        )
        else -> null // autres événements : pas affichés ici
    }
}

/**
 * Only "id" is required. Whether estimateMinutes and startedAt are present is decided with has(),
 * so a missing key gives null. Empty report, reviewer and review strings become null.
 */
fun parseTask(o: JSONObject) = Task(
    id = o.getString("id"),
    title = o.optString("title"),
    brief = o.optString("brief"),
    assignee = o.optString("assignee"),
    status = parseTaskStatus(o.optString("status")),
    report = o.optString("report").ifEmpty { null },
    createdAt = o.optLong("createdAt"),
    estimateMinutes = if (o.has("estimateMinutes")) o.optInt("estimateMinutes") else null,
    startedAt = if (o.has("startedAt")) o.optLong("startedAt") else null,
    reviewer = o.optString("reviewer").ifEmpty { null },
    review = o.optString("review").takeIf { it.isNotEmpty() },
)

/** Statut inconnu : la tâche est considérée en cours. */
private fun parseTaskStatus(status: String) = when (status) {
    "failed" -> TaskStatus.FAILED
    "review" -> TaskStatus.REVIEW
    "done" -> TaskStatus.DONE
    "todo" -> TaskStatus.TODO
    "cancelled" -> TaskStatus.CANCELLED
    else -> TaskStatus.IN_PROGRESS
}

/**
 * Both "id" and "workspaceId" are required, and they throw when missing.
 */
fun parseApproval(o: JSONObject) = Approval(
    id = o.getString("id"),
    workspaceId = o.getString("workspaceId"),
    agentName = o.optString("agentName"),
    summary = o.optString("summary"),
)

/**
 * suggested defaults to false when absent.
 */
fun parseSkills(array: JSONArray) = array.map {
    Skill(
        id = it.getString("id"),
        role = it.optString("role"),
        department = it.optString("department"),
        model = it.optString("model"),
        avatar = it.optString("avatar"),
        suggested = it.optBoolean("suggested"),
    )
}

fun parsePoint(o: JSONObject): Point {
    // counts may be absent. Each count then falls back to 0 through the Elvis operator below.
    val counts = o.optJSONObject("counts")
    return Point(
        updatedAt = o.optLong("updatedAt"),
        summary = o.optJSONObject("summary")?.let {
            // summary is null when the "summary" object is missing, not an empty Summary.
            Summary(text = it.optString("text"), at = it.optLong("at"))
        },
        todo = counts?.optInt("todo") ?: 0,
        inProgress = counts?.optInt("inProgress") ?: 0,
        review = counts?.optInt("review") ?: 0,
        blocked = counts?.optInt("blocked") ?: 0,
        done = counts?.optInt("done") ?: 0,
        remainingMinutes = o.optInt("remainingMinutes"),
        eta = if (o.isNull("eta")) null else o.optLong("eta"),
        recent = o.optJSONArray("recent")?.map {
            // Recent tasks use the same status mapping as parseTask, so an unknown status shows as
            // IN_PROGRESS.
            PointTask(
                id = it.getString("id"),
                title = it.optString("title"),
                status = parseTaskStatus(it.optString("status")),
                assignee = it.optString("assignee"),
                assigneeName = it.optString("assigneeName"),
                estimateMinutes = if (it.has("estimateMinutes")) it.optInt("estimateMinutes") else null,
                dueAt = if (it.has("dueAt")) it.optLong("dueAt") else null,
                updatedAt = it.optLong("updatedAt"),
            )
        } ?: emptyList(),
        decisions = o.optJSONArray("decisions")
            ?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: emptyList(),
        reports = o.optJSONArray("reports")?.map {
            // A report with missing fields is kept with empty strings rather than dropped.
            Report(
                date = it.optString("date"),
                title = it.optString("title"),
                content = it.optString("content"),
            )
        } ?: emptyList(),
    )
}
