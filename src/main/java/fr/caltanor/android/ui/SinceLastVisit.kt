package fr.caltanor.android.ui

import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.data.TaskLine
import fr.caltanor.android.data.TaskStatus

data class SinceLastVisit(val done: Int, val review: Int, val failed: Int, val decisions: Int) {
    /**
     * A zero sum means every count is zero, provided none is negative.
     */
    val isEmpty get() = done + review + failed + decisions == 0
}

/**
 * What happened after the item [lastSeen]: each task counted once, at its latest status, and the
 * PC's system lines as decisions.
 */
fun sinceLastVisit(items: List<ChatItem>, lastSeen: Long): SinceLastVisit {
    val after = items.filter { it.id > lastSeen }
    val tasks = after.filterIsInstance<TaskLine>().associateBy { it.task.id }.values.map { it.task.status }
    return SinceLastVisit(
        done = tasks.count { it == TaskStatus.DONE },
        review = tasks.count { it == TaskStatus.REVIEW },
        failed = tasks.count { it == TaskStatus.FAILED },
        decisions = after.count { it is ChatMessage && it.fromSystem },
    )
}
