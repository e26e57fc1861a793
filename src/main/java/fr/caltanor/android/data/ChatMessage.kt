package fr.caltanor.android.data

/** One message in a workspace chat. */
data class ChatMessage(
    override val id: Long,
    override val workspaceId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val ts: Long,
    val streamId: String? = null,
    // Files attached to this message.
    val attachments: List<String> = emptyList(),
) : ChatItem {
    /**
     * Exact, case-sensitive author id checks: a message may be neither user nor system, never
     * both.
     */
    val fromUser: Boolean get() = authorId == "user"
    val fromSystem: Boolean get() = authorId == "system"
}
