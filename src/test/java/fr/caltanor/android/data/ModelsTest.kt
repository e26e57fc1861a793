/*
 * Checks the JSON parsers of the data package on hand-written inputs. Each test gives one parser
 * full, partial and odd values and compares whole data objects, so a change to a field's default
 * or to a constructor's order shows up here. The parsers must also turn malformed or unknown input
 * into a null or a thrown JSONException, as each case states.
 */
package fr.caltanor.android.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun obj(s: String) = JSONObject(s)
    private fun arr(s: String) = JSONArray(s)

    @Test
    fun `parseWorkspaces reads team, states, usage and derives chef and working`() {
        // w1 fills every field while w2 and w3 omit most; a missing available reads as true, and
        // both an empty uiUrl and a JSON null read as null.
        val (w1, w2, w3) = parseWorkspaces(arr("""[
            {"id":"w1","accountId":"a","name":"N","path":"/p","uiUrl":null,"uiVersion":null,
             "team":[{"id":"d","name":"Dev","reportsTo":"c","skills":["kt","sql"]},
                     {"id":"c","name":"C","role":"lead","reportsTo":""},{"id":"q","name":"QA"}],
             "agentStates":{"q":{"state":"working","detail":"tests"},"d":{"state":"working"},
                     "c":{"state":"zzz","detail":""},"e":{"state":"error"},"i":{"state":"idle"}},
             "usage":{"d":{"inputTokens":10,"outputTokens":5,"cacheReadTokens":100,"cacheCreationTokens":1000,"turns":2},"c":{}}},
            {"id":"w2","accountId":"a","name":"M","path":"/q","available":false,"uiUrl":"","uiVersion":3},
            {"id":"w3","accountId":"a","name":"O","path":"/r","uiUrl":"https://ui"}]"""))
        assertEquals(listOf(true, false), listOf(w1.available, w2.available))
        assertEquals(listOf(null, null, "https://ui"), listOf(w1.uiUrl, w2.uiUrl, w3.uiUrl))
        assertEquals(listOf(null, 3, null), listOf(w1.uiVersion, w2.uiVersion, w3.uiVersion))
        // Missing strings become empty and a missing skills list becomes the default; an empty
        // reportsTo becomes null.
        assertEquals(Agent("d", "Dev", "", "", "", "c", listOf("kt", "sql")), w1.team[0])
        assertEquals(Agent("c", "C", "lead", "", "", null), w1.team[1])
        // chef resolves to c in w1, and a workspace without a team has none.
        assertEquals("c", w1.chef?.id)
        // working follows team order, d then q, not the order of agentStates.
        assertEquals(listOf("d", "q"), w1.working.map { it.id })
        assertEquals(AgentStatus(AgentState.WORKING, "tests"), w1.agentStates["q"])
        // An unknown state string reads as STOPPED and an empty detail as null.
        assertEquals(AgentStatus(AgentState.STOPPED, null), w1.agentStates["c"])
        // e and i are not in the team, yet their states are still parsed.
        assertEquals("WORKING,STOPPED,ERROR,IDLE", "dcei".map { w1.agentStates["$it"]!!.state }.joinToString(","))
        assertEquals(Usage(10, 5, 100, 1000, 2), w1.usage["d"])
        // readTokens adds input, cache-read and cache-creation tokens, 10 + 100 + 1000 = 1110;
        // output tokens are left out.
        assertEquals(1110L, w1.usage["d"]!!.readTokens)
        // An empty usage object gives all zeros.
        assertEquals(Usage(0, 0, 0, 0, 0), w1.usage["c"])
        assertNull(w3.chef)
    }

    @Test
    fun `parseChatItem reads each kind and rejects unknown or id-less events`() {
        val user = parseChatItem(obj("""{"id":5,"workspaceId":"w","kind":"chat.message","authorId":"user",
            "authorName":"Moi","text":"hi","ts":9,"streamId":"s1","attachments":["up/a.png"]}""")) as ChatMessage
        assertEquals(ChatMessage(5, "w", "user", "Moi", "hi", 9, "s1", listOf("up/a.png")), user)
        // This message lacks workspaceId, ts and attachments, which default to empty, 0 and an
        // empty list, and its empty streamId becomes null.
        val sys = parseChatItem(obj("""{"id":6,"kind":"chat.message","authorId":"system","authorName":"PC",
            "text":"ok","streamId":""}""")) as ChatMessage
        assertEquals(ChatMessage(6, "", "system", "PC", "ok", 0, null, emptyList()), sys)
        // fromUser and fromSystem follow the authorIds user and system.
        assertEquals(listOf(true, false, false, true), listOf(user.fromUser, user.fromSystem, sys.fromUser, sys.fromSystem))
        assertEquals(ToolUse(7, "w", "d", "Dev", "edit", "a.kt"), parseChatItem(obj(
            """{"id":7,"workspaceId":"w","kind":"agent.tool","agentId":"d","agentName":"Dev","tool":"edit","detail":"a.kt"}""")))
        // A task.updated event carries the task and its assignee's name; the task's missing fields
        // get parseTask's defaults.
        assertEquals(TaskLine(8, "w", Task("t", "", "", "", TaskStatus.DONE, null, 0), "Dev"), parseChatItem(obj(
            """{"id":8,"workspaceId":"w","kind":"task.updated","task":{"id":"t","status":"done"},"assigneeName":"Dev"}""")))
        assertEquals(ChatReset(9, "w", "C"), parseChatItem(obj(
            """{"id":9,"workspaceId":"w","kind":"chat.reset","agentName":"C"}""")))
        // A chat.delta event yields null, while an event without an id throws.
        assertNull(parseChatItem(obj("""{"id":10,"kind":"chat.delta"}""")))
        assertThrows(JSONException::class.java) { parseChatItem(obj("""{"kind":"chat.reset"}""")) }
    }

    @Test
    fun `parseTask keeps present zeros, nulls empty texts, maps statuses`() {
        // An unknown status maps to IN_PROGRESS; zero estimateMinutes and startedAt stay 0, and an
        // empty report or review becomes null.
        assertEquals(
            Task("t", "T", "B", "d", TaskStatus.IN_PROGRESS, null, 5, 0, 0L, "q", null),
            parseTask(obj("""{"id":"t","title":"T","brief":"B","assignee":"d","status":"weird","report":"",
                "createdAt":5,"estimateMinutes":0,"startedAt":0,"reviewer":"q","review":""}""")),
        )
        // With only an id, the strings are empty, the status is IN_PROGRESS, report is null and
        // createdAt is 0.
        assertEquals(Task("b", "", "", "", TaskStatus.IN_PROGRESS, null, 0), parseTask(obj("""{"id":"b"}""")))
        // Each known status string maps to the enum constant of the same name in upper case.
        listOf("failed", "review", "done", "todo", "cancelled").forEach {
            assertEquals(it.uppercase(), parseTask(obj("""{"id":"x","status":"$it"}""")).status.name)
        }
    }

    @Test
    fun `parseLimits and parseLimitsByAccount handle missing values`() {
        val limits = """[{"kind":"5h","utilization":0.5,"resetsAt":123},{"kind":"week","utilization":null,"resetsAt":null},{}]"""
        // A missing kind becomes empty, while missing or null numbers stay null.
        val expected = listOf(RateLimit("5h", 0.5, 123), RateLimit("week", null, null), RateLimit("", null, null))
        assertEquals(expected, parseLimits(JSONArray(limits)))
        // A null object gives an empty map.
        assertEquals(emptyMap<String, List<RateLimit>>(), parseLimitsByAccount(null))
        assertEquals(mapOf("a1" to expected), parseLimitsByAccount(obj("""{"a1":$limits}""")))
    }

    @Test
    fun `parsePoint reads a full point and defaults an empty one`() {
        val full = parsePoint(obj("""{"updatedAt":1,"summary":{"text":"S","at":2},
            "counts":{"todo":1,"inProgress":2,"review":3,"blocked":4,"done":5},"remainingMinutes":90,"eta":600,
            "recent":[{"id":"t","title":"T","status":"failed","assignee":"d","assigneeName":"Dev","dueAt":7,"updatedAt":8}],
            "decisions":["oui"],"reports":[{"date":"d","title":"R","content":"C"}]}"""))
        assertEquals(
            Point(1, Summary("S", 2), 1, 2, 3, 4, 5, 90, 600,
                listOf(PointTask("t", "T", TaskStatus.FAILED, "d", "Dev", null, 7, 8)),
                listOf("oui"), listOf(Report("d", "R", "C"))),
            full,
        )
        // With only a null eta, the numbers default to 0, summary and eta to null, and the lists
        // to empty.
        assertEquals(Point(0, null, 0, 0, 0, 0, 0, 0, null, emptyList(), emptyList(), emptyList()), parsePoint(obj("""{"eta":null}""")))
    }

    @Test
    fun `parseSkills defaults suggested and parseAccounts fails on a bad entry`() {
        // suggested defaults to false and missing strings to empty.
        assertEquals(
            listOf(Skill("s", "r", "d", "m", "a", true), Skill("s2", "", "", "", "", false)),
            parseSkills(arr("""[{"id":"s","role":"r","department":"d","model":"m","avatar":"a","suggested":true},{"id":"s2"}]""")),
        )
        assertEquals(listOf(Account("a", "Perso")), parseAccounts(arr("""[{"id":"a","name":"Perso"}]""")))
        // One account without a name makes the whole call throw instead of skipping that entry.
        assertThrows(JSONException::class.java) { parseAccounts(arr("""[{"id":"a","name":"Perso"},{"id":"b"}]""")) }
    }
}
