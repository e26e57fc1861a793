/*
 * Draws one discussion row, chosen by list index, branching first on the row kind and then, for
 * single rows, on the item's type. Actions rows and lone tool uses go to ActionsRow. Chat messages
 * become either a system line or a bubble, and resets and task lines become system lines. face
 * turns an author or agent id into the avatar passed along.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.data.ChatReset
import fr.caltanor.android.data.TaskLine
import fr.caltanor.android.data.ToolUse

internal class DiscussionRowContent(
    private val items: List<ChatRow>,
    private val face: (String) -> AvatarFace,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, since List.get throws for any other value.
        val row = items[index]
        when (row) {
            is ChatRow.Actions -> ActionsRow(row, face(row.agentId))
            is ChatRow.One -> {
                val item = row.item
                when (item) {
                    is ChatMessage ->
                        if (item.fromSystem) {
                            SystemLine(item.text)
                        } else {
                            MessageBubble(
                                author = item.authorName,
                                text = item.text,
                                fromUser = item.fromUser,
                                time = clock(item.ts),
                                face = face(item.authorId),
                                attachments = item.attachments,
                            )
                        }

                    // A single tool use is shown as an actions row of its own.
                    is ToolUse -> ActionsRow(
                        ChatRow.Actions(
                            item.agentId,
                            item.agentName,
                            listOf(item),
                        ),
                        face(item.agentId),
                    )
                    is ChatReset -> SystemLine("Nouvelle discussion avec ${item.agentName}")
                    is TaskLine -> SystemLine(
                        "\uD83D\uDCCB ${item.task.id} ${item.task.title} : " +
                            "${taskLabel(item.task.status)} ${item.assigneeName}",
                    )
                }
            }
        }
    }
}
