package fr.caltanor.android.ui

import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Liste les versions d'interface disponibles pour un workspace. */
suspend fun uiVersions(client: CaltanorClient, workspace: Workspace): List<Int> = client.uiVersions(workspace.id)
