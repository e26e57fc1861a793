package fr.caltanor.android.ui

import fr.caltanor.android.data.Agent
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Sends the edited settings of [agent] to the server. */
internal suspend fun updateAgent(
    client: CaltanorClient, ws: Workspace, agent: Agent, name: String, role: String, model: String,
) {
    // The strings are passed by position, so swapping two of them still compiles.
    client.updateAgent(ws.id, agent.id, name, role, model)
}
