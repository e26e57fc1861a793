/*
 * Passes just the two ids to the client's hire call; failures propagate to the caller.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.Skill
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Hires [skill] into the workspace. */
internal suspend fun hireSkill(client: CaltanorClient, ws: Workspace, skill: Skill) {
    client.hire(ws.id, skill.id)
}
