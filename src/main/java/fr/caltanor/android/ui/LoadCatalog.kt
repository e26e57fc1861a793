package fr.caltanor.android.ui

import androidx.compose.runtime.MutableState
import fr.caltanor.android.data.Skill

/** Load the skill catalog and store it in the sheet state. */
internal suspend fun loadCatalog(loadSkills: suspend () -> List<Skill>, catalog: MutableState<List<Skill>?>) {
    // If loadSkills throws, the catalog keeps its previous value unchanged.
    catalog.value = loadSkills()
}
