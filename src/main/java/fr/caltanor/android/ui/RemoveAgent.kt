package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Agent

/** Remove an agent, then clear the editing state. */
private suspend fun removeAgent(
    onRemove: suspend (Agent) -> Unit, agent: Agent, editing: MutableState<Agent?>,
) {
    onRemove(agent)
    // Cleared only after onRemove returns; a throw leaves editing set.
    editing.value = null
}
