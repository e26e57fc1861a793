package fr.caltanor.android.data

/** A reply still streaming in from an agent, not yet a message. */
data class Draft(val streamId: String, val workspaceId: String, val agentName: String, val text: String)
