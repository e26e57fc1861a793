package fr.caltanor.android.ui

import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Demande le « point » d'un workspace. */
suspend fun requestPoint(client: CaltanorClient, workspace: Workspace) = client.point(workspace.id)
