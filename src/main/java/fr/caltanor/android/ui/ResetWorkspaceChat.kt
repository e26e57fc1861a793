package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Vide le chat d'un workspace. Remet `clearing` à false en cas d'erreur. */
suspend fun resetWorkspaceChat(client: CaltanorClient, workspace: Workspace, error: MutableState<String?>, clearing: MutableState<Boolean>) {
    // Any failure is caught; success writes null, erasing an earlier error.
    error.value = runCatching { client.resetChat(workspace.id) }.exceptionOrNull()?.message
    // Clearing stays true on success.
    if (error.value != null) clearing.value = false
}
