package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Skill

/** Hire the given skill, then clear the catalog. */
internal suspend fun hire(onHire: suspend (Skill) -> Unit, skill: Skill, catalog: MutableState<List<Skill>?>) {
    onHire(skill)
    // Cleared only after onHire returns; a throw leaves the catalog set.
    catalog.value = null
}
