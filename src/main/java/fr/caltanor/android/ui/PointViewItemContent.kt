/*
 * Turns a task list into lazy-list item content, drawing the task at each index as a TicketCard
 * with the shared workspace and portraits.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.caltanor.android.data.Task
import fr.caltanor.android.data.Workspace

class PointViewItemContent(val items: List<Task>, val workspace: Workspace, val portraits: Map<String, String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        TicketCard(workspace, items[index], portraits)
    }
}
