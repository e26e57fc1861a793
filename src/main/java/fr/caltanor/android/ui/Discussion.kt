package fr.caltanor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.TaskStatus
import fr.caltanor.android.data.ToolUse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Le visage d'un auteur : son portrait SVG s'il en a un, sinon [fallback] (emoji ou initiale). */
data class AvatarFace(val svg: String?, val fallback: String)

/** Heure d'un message, « HH:mm ». */
fun clock(ts: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(ts))

/** Libellé d'un statut de tâche dans le fil. */
fun taskLabel(status: TaskStatus): String = when (status) {
    TaskStatus.TODO -> "à faire"
    TaskStatus.IN_PROGRESS -> "en cours"
    TaskStatus.REVIEW -> "à valider"
    TaskStatus.DONE -> "fait"
    TaskStatus.FAILED -> "bloqué"
    TaskStatus.CANCELLED -> "annulé"
}

/** Les lignes du fil : les outils appelés d'affilée par un même agent tiennent sur une ligne. */
internal fun chatRows(items: List<ChatItem>): List<ChatRow> = buildList {
    for (item in items) {
        val last = lastOrNull()
        val previous = (last as? ChatRow.One)?.item as? ToolUse
        when {
            item !is ToolUse -> add(ChatRow.One(item))
            last is ChatRow.Actions && last.agentId == item.agentId ->
                set(size - 1, last.copy(tools = last.tools + item))
            previous != null && previous.agentId == item.agentId ->
                set(size - 1, ChatRow.Actions(item.agentId, item.agentName, listOf(previous, item)))
            else -> add(ChatRow.One(item))
        }
    }
}

@Composable
fun MessageBubble(
    author: String,
    text: String,
    fromUser: Boolean,
    time: String,
    face: AvatarFace,
    streaming: Boolean = false,
    attachments: List<String> = emptyList(),
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
    ) {
        if (!fromUser) {
            Portrait(face.svg, face.fallback, size = 32.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                .background(if (fromUser) CaltanorColors.userBubble else MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                "$author · $time",
                color = if (streaming) CaltanorColors.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(text, style = MaterialTheme.typography.bodyMedium)
            attachments.forEach {
                Text("📎 ${it.substringAfterLast('/')}", color = CaltanorColors.accent2, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun SystemLine(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}

/** Les actions d'outils d'un agent, repliées sur la dernière ; un appui les déplie. */
@Composable
internal fun ActionsRow(row: ChatRow.Actions, face: AvatarFace) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable { open = !open },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Portrait(face.svg, face.fallback, size = 20.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            val shown = if (open) row.tools else row.tools.takeLast(1)
            shown.forEach { tool ->
                Text(
                    "${row.agentName} · ${tool.tool} ${tool.detail}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (!open && row.tools.size > 1) {
                Text("+ ${row.tools.size - 1} actions", color = CaltanorColors.accent, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
