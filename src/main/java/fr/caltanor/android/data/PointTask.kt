package fr.caltanor.android.data

/** Une tâche dans la vue « Point ». */
data class PointTask(
    val id: String,
    val title: String,
    val status: TaskStatus,
    val assignee: String,
    val assigneeName: String,
    val estimateMinutes: Int?,
    val dueAt: Long?,
    val updatedAt: Long,
)
