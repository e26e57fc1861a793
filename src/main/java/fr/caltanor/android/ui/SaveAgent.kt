package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Agent

/** Save the edited agent, then clear the editing state. */
internal suspend fun saveAgent(
    onSave: suspend (Agent, String, String, String) -> Unit,
    agent: Agent, name: String, role: String, model: String, editing: MutableState<Agent?>,
) {
    onSave(agent, name, role, model)
    // Reached only when onSave returns normally; a throw keeps editing on this agent.
    editing.value = null
}
