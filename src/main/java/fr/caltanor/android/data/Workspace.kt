package fr.caltanor.android.data

/** Un atelier (workspace) du PC : son dossier, son équipe, ses tâches et sa vue générée. */
data class Workspace(
    val id: String,
    val accountId: String,
    val name: String,
    val path: String,
    val available: Boolean,
    val team: List<Agent>,
    val tasks: List<Task>,
    val uiVersion: Int?,
    val uiUrl: String?,
    val agentStates: Map<String, AgentStatus>,
    val usage: Map<String, Usage>,
) {
    /** La cheffe : le premier agent qui ne rend compte à personne. */
    val chef: Agent? get() = team.firstOrNull { it.reportsTo == null }

    /** Les agents au travail, dans l'ordre de l'équipe. */
    val working: List<Agent> get() = team.filter { agentStates[it.id]?.state == AgentState.WORKING }
}
