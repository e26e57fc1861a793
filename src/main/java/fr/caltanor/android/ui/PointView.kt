/*
 * Renders a project's status screen as one lazy list: an optional "since last visit" card, the
 * lead's summary with the remaining work, status filter chips with counts, the agents now working,
 * the task cards for the chosen status, the decisions and the latest report. PointView counts
 * tasks per status on each composition and keeps the chosen status in saved state keyed by the
 * workspace id. It derives the visible tasks from that state, so tapping a chip writes the state
 * and the list recomposes. TicketCard draws each task and asks ticketEta for its duration text and
 * its lateness flag. Section and Muted give the lower cards a shared frame and a secondary text
 * style.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.caltanor.android.data.AgentState
import fr.caltanor.android.data.Point
import fr.caltanor.android.data.Task
import fr.caltanor.android.data.TaskStatus
import fr.caltanor.android.data.Workspace

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Chips in display order, each pairing a status with its French label. CANCELLED has no entry, so
 * cancelled tasks are never counted or listable on this screen.
 */
private val FILTERS = listOf(
    TaskStatus.IN_PROGRESS to "En cours",
    TaskStatus.REVIEW to "À valider",
    TaskStatus.FAILED to "Bloqués",
    TaskStatus.TODO to "À faire",
    TaskStatus.DONE to "Faits",
)

private fun statusColor(s: TaskStatus) = when (s) {
    TaskStatus.IN_PROGRESS -> CaltanorColors.accent
    TaskStatus.REVIEW -> CaltanorColors.warn
    TaskStatus.FAILED -> CaltanorColors.danger
    TaskStatus.DONE -> CaltanorColors.ok
    TaskStatus.TODO, TaskStatus.CANCELLED -> CaltanorColors.muted
}

/**
 * Elapsed time is cut to whole minutes by integer division. For example, 90 minutes gives m = 90
 * and "il y a 1 h", while 3000 minutes falls to the dd/MM date of ms. A timestamp in the future
 * gives a negative m and reads "à l'instant".
 */
fun ago(ms: Long, now: Long = System.currentTimeMillis()): String {
    val m = (now - ms) / 60000
    return when {
        m < 1 -> "à l'instant"
        m < 60 -> "il y a $m min"
        m < 1440 -> "il y a ${m / 60} h"
        else -> "le ${SimpleDateFormat("dd/MM", Locale.FRANCE).format(Date(ms))}"
    }
}

/** Le point du projet : résumé de la cheffe, file filtrable du chantier
 *  et comptes rendus. */
@Composable
fun PointView(
    workspace: Workspace,
    point: Point?,
    portraits: Map<String, String>,
    sinceLastVisit: SinceLastVisit?,
    padding: PaddingValues,
    onDismissSince: () -> Unit,
) {
    // Counts cover all of workspace.tasks, not only the shown ones. They feed both the chip
    // numbers and the initial filter choice.
    val counts = FILTERS.associate { (status) -> status to workspace.tasks.count { it.status == status } }
    var filter by rememberSaveable(workspace.id) {
        mutableStateOf(
            when {
                (counts[TaskStatus.REVIEW] ?: 0) > 0 -> TaskStatus.REVIEW
                (counts[TaskStatus.IN_PROGRESS] ?: 0) > 0 -> TaskStatus.IN_PROGRESS
                else -> TaskStatus.TODO
            },
        )
    }
    // Reversing puts the last tasks of workspace.tasks at the top of the queue.
    val visible = workspace.tasks.filter { it.status == filter }.reversed()
    // Only DONE is capped at 15 cards, while its chip still shows the full count.
    val shown = if (filter == TaskStatus.DONE) visible.take(15) else visible

    // Every item carries a stable key, so remembered per-item state such as a ticket's open flag
    // follows its task when the list above it changes.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 0. Carte « Depuis votre dernière visite »
        if (sinceLastVisit != null && !sinceLastVisit.isEmpty) item(key = "since") {
            // Shown only when the caller passes a non-null, non-empty summary.
            Row(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(CaltanorColors.accent.copy(alpha = 0.14f))
                    .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Depuis votre dernière visite", fontWeight = FontWeight.SemiBold)
                    // Each nonzero counter adds one part, with an "s" suffix when its count is
                    // above one. For example, done = 2 and failed = 1 give "2 terminés · 1
                    // bloqué", and "à valider" has no plural form.
                    val verdict = buildList {
                        if (sinceLastVisit.done > 0) add("${sinceLastVisit.done} terminé${if (sinceLastVisit.done > 1) "s" else ""}")
                        if (sinceLastVisit.review > 0) add("${sinceLastVisit.review} à valider")
                        if (sinceLastVisit.failed > 0) add("${sinceLastVisit.failed} bloqué${if (sinceLastVisit.failed > 1) "s" else ""}")
                        if (sinceLastVisit.decisions > 0) add("${sinceLastVisit.decisions} décision${if (sinceLastVisit.decisions > 1) "s" else ""}")
                    }.joinToString(" · ")
                    Text(verdict, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Only reports the dismissal. The card disappears once the caller passes null or
                // an empty value.
                TextButton(onDismissSince) { Text("OK") }
            }
        }

        // 1. Résumé de la cheffe
        item(key = "summary") {
            // Both the lead and the summary may be null, and each text below has its own fallback.
            val cheffe = workspace.chef
            val s = point?.summary
            Row(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, CaltanorColors.accent.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
                    .padding(14.dp),
            ) {
                Portrait(portraits[cheffe?.id], cheffe?.avatar ?: "🧭", size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The "· ago" suffix is appended only when a summary exists.
                    Text(
                        "${cheffe?.name ?: "La cheffe"}" + (s?.let { " · ${ago(it.at)}" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The placeholder is dimmed to onSurfaceVariant so it reads differently from a
                    // real summary.
                    Text(
                        s?.text ?: "Pas encore de résumé : il arrivera avec le prochain événement.",
                        color = if (s == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // A null point counts as zero, which hides the line. The end time is appended
                    // only when eta is present.
                    val rem = point?.remainingMinutes ?: 0
                    if (rem > 0) Text(
                        "≈ $rem min de travail restant" +
                            (point?.eta?.let { " · fin prévue " + clock(it) } ?: ""),
                        color = CaltanorColors.accent,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }

        // 2. Filtres
        item(key = "filters") {
            // Scrolls sideways because the five chips can be wider than the screen.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FILTERS.forEach { (status, label) ->
                    val active = filter == status
                    // Missing entries cannot occur for FILTERS statuses, but the default keeps the
                    // count non-null.
                    val c = counts[status] ?: 0
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (active) statusColor(status).copy(alpha = 0.22f) else MaterialTheme.colorScheme.surface)
                            .border(1.dp, if (active) statusColor(status) else CaltanorColors.border, RoundedCornerShape(18.dp))
                            .clickable { filter = status }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        // The count takes the status colour only when nonzero, so empty categories
                        // look dimmed.
                        Text(
                            "$c",
                            color = if (c > 0) statusColor(status) else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(" $label")
                    }
                }
            }
        }

        // 3. Qui travaille en ce moment
        val working = workspace.team.filter { workspace.agentStates[it.id]?.state == AgentState.WORKING }
        if (working.isNotEmpty()) item(key = "working") {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                working.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                            .background(CaltanorColors.accent.copy(alpha = 0.12f))
                            .padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Portrait(portraits[a.id], a.avatar, size = 28.dp)
                        Spacer(Modifier.width(8.dp))
                        // Falls back to "travaille" when the state carries no detail text.
                        Text(
                            "${a.name} · ${workspace.agentStates[a.id]?.detail ?: "travaille"}",
                            color = CaltanorColors.accent,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // 4. File de tickets filtrée
        if (shown.isEmpty()) item(key = "empty") {
            Text(
                "Aucun ticket ${FILTERS.first { it.first == filter }.second.lowercase()}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
        // The "task-" prefix keeps task keys apart from the fixed keys such as "summary".
        items(shown, key = { "task-${it.id}" }) { t ->
            TicketCard(workspace = workspace, task = t, portraits = portraits)
        }

        // 5. Décisions du projet
        val decisions = point?.decisions ?: emptyList()
        // The section is always shown and lists at most the first six decisions.
        item(key = "decisions") {
            Section("Décisions actées") {
                if (decisions.isEmpty()) Muted("Aucune décision pour l'instant.")
                decisions.take(6).forEach {
                    Text("• $it", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // 6. Dernier compte rendu (replié, texte intégral au clic)
        item(key = "report") {
            // Plain remember, so the expanded state is not saved across configuration changes.
            var open by remember { mutableStateOf(false) }
            // Only the first report is shown, and clicking is disabled when there is none.
            val r = point?.reports?.firstOrNull()
            Section("Dernier compte rendu", Modifier.clickable(enabled = r != null) { open = !open }) {
                if (r == null) Muted("Pas encore de compte rendu.")
                else {
                    Muted("${r.date} — ${r.title}")
                    if (open) Text(r.content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}

/** ETA d'un ticket en français : estimation seule, ou « prévu pour HH:mm »
 *  quand le ticket est en cours ; le 2e élément = en retard
 *  (rouge). null si le ticket n'a pas d'estimation. */
fun ticketEta(task: Task, now: Long = System.currentTimeMillis()): Pair<String, Boolean>? {
    // A task without an estimate yields null, and the card then draws no time line.
    val min = task.estimateMinutes ?: return null
    // For example, 75 gives "1 h 15", 60 gives "1 h 00" and 45 gives "45 min".
    val dur = if (min >= 60) String.format("%d h %02d", min / 60, min % 60) else "$min min"
    val started = task.startedAt
    // A projected end is computed only for in-progress tasks that have a start time. For example,
    // a start at 10:00 with 90 minutes ends at 11:30, and a now of 11:31 marks the task late.
    return if (task.status == TaskStatus.IN_PROGRESS && started != null) {
        // The Long literal keeps the product in Long arithmetic.
        val end = started + min * 60_000L
        val endStr = clock(end)
        if (now > end) "≈ $dur · prévu pour $endStr (en retard)" to true
        else "≈ $dur · prévu pour $endStr" to false
    } else "≈ $dur" to false
}

@Composable
internal fun TicketCard(workspace: Workspace, task: Task, portraits: Map<String, String>) {
    // Tapping anywhere on the card toggles the extra text below.
    var open by remember { mutableStateOf(false) }
    // The lookup is null for an unassigned task or an id missing from the team, which gives the
    // placeholder avatar and "non assigné".
    val assignee = workspace.team.find { it.id == task.assignee }
    // The current time is read at composition, so the late flag only changes when the card
    // recomposes.
    val eta = ticketEta(task)
    Row(
        Modifier
            .padding(horizontal = 16.dp).fillMaxWidth()
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, CaltanorColors.border, RoundedCornerShape(12.dp))
            .clickable { open = !open },
    ) {
        // Repeats the card's 72 dp minimum height so the status strip spans at least that height.
        Box(Modifier.width(4.dp).fillMaxHeight().heightIn(min = 72.dp).background(statusColor(task.status)))
        Row(Modifier.padding(12.dp)) {
            Portrait(portraits[assignee?.id], assignee?.avatar ?: "📋", size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // isWebGen is true only when the "Interface: " prefix was really removed. The
                // title is then shown without it and with the palette mark.
                val displayTitle = task.title.removePrefix("Interface: ")
                val isWebGen = displayTitle != task.title
                Text(
                    text = if (isWebGen) "🎨 $displayTitle" else displayTitle,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "${task.id} · ${assignee?.name ?: "non assigné"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                if (eta != null) Text(
                    eta.first,
                    color = if (eta.second) CaltanorColors.danger else CaltanorColors.accent,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The expanded text prefers the task's report and falls back to its brief.
                if (open) Text(
                    task.report ?: task.brief,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun Section(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes before the padding, so a clickable passed in also covers the 16
    // dp side margins.
    Column(
        modifier.padding(horizontal = 16.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, CaltanorColors.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        content()
    }
}

/**
 * Secondary small text with a 4 dp top gap, used for placeholders and the report's heading line.
 */
@Composable
private fun Muted(text: String) = Text(
    text, color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp),
)
