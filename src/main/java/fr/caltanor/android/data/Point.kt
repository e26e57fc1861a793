/*
 * Groups per-status task counts, remaining minutes, an optional eta, and lists of recent tasks,
 * decisions and reports.
 */
package fr.caltanor.android.data

data class Point(
    val updatedAt: Long,
    val summary: Summary?,
    val todo: Int,
    val inProgress: Int,
    val review: Int,
    val blocked: Int,
    val done: Int,
    val remainingMinutes: Int,
    val eta: Long?,
    val recent: List<PointTask>,
    val decisions: List<String>,
    val reports: List<Report>,
)
