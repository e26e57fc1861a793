package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Agent
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Remove an agent, then clear the editing state. */
internal suspend fun removeAgent(
    onRemove: suspend (Agent) -> Unit, agent: Agent, editing: MutableState<Agent?>,
) {
    onRemove(agent)
    // Cleared only after onRemove returns; a throw leaves editing set.
    editing.value = null
}

/** Removes [agent] from the workspace. */
internal suspend fun removeAgent(client: CaltanorClient, ws: Workspace, agent: Agent) {
    // Only the ids are sent; the local agent object stays unchanged.
    client.removeAgent(ws.id, agent.id)
}
