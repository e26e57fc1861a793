package fr.caltanor.android.ui

import fr.caltanor.android.data.Agent
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Removes [agent] from the workspace. */
internal suspend fun removeAgent(client: CaltanorClient, ws: Workspace, agent: Agent) {
    // Only the ids are sent; the local agent object stays unchanged.
    client.removeAgent(ws.id, agent.id)
}
