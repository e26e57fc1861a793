/*
 * Checks the plain helpers behind the screens: relative ages, ticket estimates, chat row grouping
 * and the since-last-visit tally. Task, ToolUse, ChatMessage and TaskLine values are built through
 * small helpers. The default time zone is pinned to UTC around each test, because ago and
 * ticketEta print dates and clock times in it.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import java.util.TimeZone

class ViewRulesTest {
    private val zone = TimeZone.getDefault()
    private val t0 = 1_709_632_800_000L // 2024-03-05 10:00 UTC
    private val min = 60_000L

    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun restore() = TimeZone.setDefault(zone)

    private fun task(id: String, status: TaskStatus, estimate: Int? = null, started: Long? = null) =
        Task(id, "T", "", "", status, null, 0, estimate, started)
    /**
     * The agent label is the agent name in upper case, which Actions rows carry.
     */
    private fun tool(id: Long, agent: String) = ToolUse(id, "w", agent, agent.uppercase(), "read", "f$id")
    private fun msg(id: Long, author: String) = ChatMessage(id, "w", author, author, "x", 0)
    private fun line(id: Long, task: String, status: TaskStatus) = TaskLine(id, "w", task(task, status), "Dev")

    @Test
    fun `ago picks minutes, hours or the date`() {
        // Anything under one minute, and any future time, reads as just now.
        assertEquals("à l'instant", ago(t0 - 59_999, t0))
        assertEquals("à l'instant", ago(t0 + 10 * min, t0))
        // Minutes and hours are truncated: 59 min 59.999 s shows 59 min, and 150 min shows 2 h.
        assertEquals("il y a 59 min", ago(t0 - 59 * min - 59_999, t0))
        assertEquals("il y a 2 h", ago(t0 - 150 * min, t0))
        // From a full day onward, the date is shown as day/month.
        assertEquals("le 05/03", ago(t0, t0 + 1440 * min))
    }

    @Test
    fun `ticketEta formats the estimate and flags late in-progress tickets`() {
        // A ticket in progress with no estimate gives no text.
        assertNull(ticketEta(task("a", TaskStatus.IN_PROGRESS, started = t0), t0))
        // A to-do ticket is never late, however long ago it started.
        assertEquals("≈ 45 min" to false, ticketEta(task("a", TaskStatus.TODO, 45, t0), t0 + 999 * min))
        // Without a start time there is no due time and no lateness.
        assertEquals("≈ 1 h 00" to false, ticketEta(task("a", TaskStatus.IN_PROGRESS, 60), t0 + 999 * min))
        val running = task("a", TaskStatus.IN_PROGRESS, 125, t0)
        // The due time is the start plus 125 min, shown in the pinned zone. The ticket becomes
        // late only once now passes that time, here by 1 ms.
        assertEquals("≈ 2 h 05 · prévu pour 12:05" to false, ticketEta(running, t0 + 125 * min))
        assertEquals("≈ 2 h 05 · prévu pour 12:05 (en retard)" to true, ticketEta(running, t0 + 125 * min + 1))
    }

    @Test
    fun `chatRows groups consecutive tools of one agent`() {
        // Runs of two or more tools by one agent merge. A message or another agent's tool breaks a
        // run, and a lone tool stays a One.
        val items: List<ChatItem> = listOf(tool(1, "a"), tool(2, "a"), tool(3, "a"), msg(4, "user"),
            tool(5, "a"), tool(6, "b"), tool(7, "a"), tool(8, "a"))
        val rows = chatRows(items)
        assertEquals(
            listOf(
                ChatRow.Actions("a", "A", listOf(tool(1, "a"), tool(2, "a"), tool(3, "a"))), ChatRow.One(msg(4, "user")),
                ChatRow.One(tool(5, "a")), ChatRow.One(tool(6, "b")), ChatRow.Actions("a", "A", listOf(tool(7, "a"), tool(8, "a"))),
            ),
            rows,
        )
        // Grouped rows are keyed "actions-" plus their first tool id; other rows use the item id.
        assertEquals(listOf<Any>("actions-1", 4L, 5L, 6L, "actions-7"), rows.map { it.key })
    }

    @Test
    fun `sinceLastVisit counts each later task once at its latest status`() {
        val items = listOf(
            line(1, "A", TaskStatus.DONE), msg(2, "system"), line(3, "A", TaskStatus.IN_PROGRESS),
            line(4, "B", TaskStatus.REVIEW), line(5, "A", TaskStatus.DONE), line(6, "C", TaskStatus.FAILED),
            line(7, "B", TaskStatus.DONE), msg(8, "system"), msg(9, "user"), msg(10, "d"), tool(11, "d"),
            line(12, "D", TaskStatus.REVIEW),
        )
        // Only items after id 2 count. A's earlier done is excluded and B's review is superseded
        // by its later done, so done=2 (A, B), review=1 (D) and failed=1 (C).
        val since = sinceLastVisit(items, 2)
        assertEquals(SinceLastVisit(done = 2, review = 1, failed = 1, decisions = 1), since)
        assertFalse(since.isEmpty)
        // With nothing after the last id, the tally is empty.
        assertTrue(sinceLastVisit(items, 12).isEmpty)
    }
}
