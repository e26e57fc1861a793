package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Renames the workspace to the current value of [name]. */
internal suspend fun renameWorkspace(client: CaltanorClient, ws: Workspace, name: MutableState<String>) {
    // The name is read when this line runs, so later edits still count.
    client.renameWorkspace(ws.id, name.value)
}
