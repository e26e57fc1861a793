/*
 * Draws the draft at an index as a streaming bubble that is never from the user, with a fixed
 * status text in place of a time.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.caltanor.android.data.Draft
import fr.caltanor.android.data.Workspace

internal class DiscussionDraftContent(
    private val items: List<Draft>,
    private val workspace: Workspace,
    private val face: (String) -> AvatarFace,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val draft = items[index]
        // Uses the first team member whose name equals the draft's agent name; with no match, face
        // receives an empty string.
        val agentId = workspace.team.firstOrNull { it.name == draft.agentName }?.id ?: ""
        MessageBubble(
            author = draft.agentName,
            text = draft.text,
            fromUser = false,
            time = "écrit…",
            face = face(agentId),
            streaming = true,
        )
    }
}
