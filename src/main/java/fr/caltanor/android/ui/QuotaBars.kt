package fr.caltanor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.caltanor.android.data.RateLimit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Une barre par limite d'usage : part consommée (0 à 1) et heure de remise à zéro. */
@Composable
fun QuotaBars(limits: List<RateLimit>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        limits.forEach { limit ->
            val used = limit.utilization?.coerceIn(0.0, 1.0)
            val color = when {
                used == null -> CaltanorColors.muted
                used >= 0.9 -> CaltanorColors.danger
                used >= 0.7 -> CaltanorColors.warn
                else -> CaltanorColors.ok
            }
            Row(Modifier.fillMaxWidth()) {
                Text(limit.kind, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                Text(
                    (used?.let { "${(it * 100).toInt()} %" } ?: "—") +
                        (limit.resetsAt?.let { " · remise à zéro " + resetLabel(it) } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(CaltanorColors.border)) {
                Box(Modifier.fillMaxWidth((used ?: 0.0).toFloat()).height(6.dp).background(color))
            }
        }
    }
}

/** L'heure seule dans les 24 h qui viennent, sinon le jour. */
private fun resetLabel(at: Long, now: Long = System.currentTimeMillis()): String =
    if (at - now < 86_400_000L) clock(at) else SimpleDateFormat("dd/MM", Locale.FRANCE).format(Date(at))
