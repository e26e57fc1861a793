package fr.caltanor.android.data

/**
 * Une ligne de task dans le fil : la task et le nom de son assigné.
 */
data class TaskLine(
    override val id: Long,
    override val workspaceId: String,
    val task: Task,
    val assigneeName: String,
) : ChatItem
