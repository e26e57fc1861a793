package fr.caltanor.android.ui

import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Interrompt un workspace. */
suspend fun interruptWorkspace(client: CaltanorClient, workspace: Workspace) = client.interrupt(workspace.id)
