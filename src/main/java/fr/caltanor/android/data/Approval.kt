package fr.caltanor.android.data

/** An action an agent wants to run that needs human approval. */
data class Approval(
    val id: String,
    val workspaceId: String,
    val agentName: String,
    val summary: String,
)
