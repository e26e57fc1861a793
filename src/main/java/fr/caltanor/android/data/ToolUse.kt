package fr.caltanor.android.data

/**
 * Une action d'outil d'un agent dans le fil : l'humain voit qu'un agent
 * « travaille » (lit un fichier, édite…).
 */
data class ToolUse(
    override val id: Long,
    override val workspaceId: String,
    val agentId: String,
    val agentName: String,
    val tool: String,
    val detail: String,
) : ChatItem
