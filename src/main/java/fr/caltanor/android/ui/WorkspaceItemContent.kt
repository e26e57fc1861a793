/*
 * Renders one lazy-list row: the workspace at an index, its last chat message looked up by id, and
 * callbacks that set the renaming state or call onOpen.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.data.Workspace

/** Contenu d'une ligne de la liste : la carte de l'espace de travail à l'index donné. */
class WorkspaceItemContent(
    private val items: List<Workspace>,
    private val lastByWorkspace: Map<String, ChatMessage>,
    private val onOpen: (String) -> Unit,
    private val workspaceRenaming: MutableState<Workspace?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val w = items[index]
        // Null when the map holds no message for this workspace id.
        val last = lastByWorkspace[w.id]
        // The first lambda stores w in workspaceRenaming; the second passes w.id to onOpen.
        WorkspaceCard(
            w,
            last,
            { workspaceRenaming.value = w },
            { onOpen(w.id) }
        )
    }
}
