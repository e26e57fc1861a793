/*
 * Models chat list rows, each either one item or an agent's grouped tool calls.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.ToolUse

internal sealed interface ChatRow {
    /**
     * Single items use a Long id and tool groups a prefixed String, so the two kinds never share a
     * key; an empty tool list makes the group's key throw.
     */
    val key: Any

    data class One(val item: ChatItem) : ChatRow {
        override val key: Long get() = item.id
    }

    /** Une ligne regroupant les outils appelés par un agent. */
    data class Actions(
        val agentId: String,
        val agentName: String,
        val tools: List<ToolUse>,
    ) : ChatRow { override val key: String get() = "actions-${tools.first().id}" }
}
