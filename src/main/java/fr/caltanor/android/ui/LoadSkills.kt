package fr.caltanor.android.ui

import fr.caltanor.android.data.Skill
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Fetches the skills available to the workspace. */
internal suspend fun loadSkills(client: CaltanorClient, ws: Workspace): List<Skill> = client.skills(ws.id)
