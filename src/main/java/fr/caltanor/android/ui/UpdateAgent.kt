package fr.caltanor.android.ui

import fr.caltanor.android.data.Agent
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Sends the edited settings of [agent] to the server. */
internal suspend fun updateAgent(
    client: CaltanorClient, ws: Workspace, agent: Agent, model: String, integration: String, defaults: String,
) {
    // The strings are passed by position, so swapping two of them still compiles.
    client.updateAgent(ws.id, agent.id, model, integration, defaults)
}
