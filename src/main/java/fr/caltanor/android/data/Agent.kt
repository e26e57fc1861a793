package fr.caltanor.android.data

/** An agent in the hierarchy; [reportsTo] may be null. */
data class Agent(
    val id: String,
    val name: String,
    val role: String,
    val avatar: String,
    val model: String,
    val reportsTo: String?,
    /** Capability tags the agent declares; empty when none are given. */
    val skills: List<String> = emptyList(),
)
