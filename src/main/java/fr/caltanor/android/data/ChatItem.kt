package fr.caltanor.android.data

/** One row in a chat: a real message, or a visible "fresh start" boundary. */
sealed interface ChatItem {
    /**
     * ChatMessage and ChatReset both implement this, so one list holds both.
     */
    val id: Long
    val workspaceId: String
}
