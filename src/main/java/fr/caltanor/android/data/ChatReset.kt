package fr.caltanor.android.data

/** Marks a fresh start in a chat. */
data class ChatReset(
    override val id: Long,
    override val workspaceId: String,
    val agentName: String,
) : ChatItem
