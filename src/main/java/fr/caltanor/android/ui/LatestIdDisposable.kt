package fr.caltanor.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import fr.caltanor.android.data.Workspace

// Stores the latest seen id under the workspace id when the effect is disposed.
class LatestIdDisposable(
    private val latestId: State<Long?>,
    private val prefs: SharedPreferences,
    private val workspace: Workspace,
) : DisposableEffectResult {
    override fun dispose() {
        // A null id writes nothing, so any earlier stored id is kept. apply() writes
        // asynchronously.
        latestId.value?.also { id -> prefs.edit().putLong(workspace.id, id).apply() }
    }
}
