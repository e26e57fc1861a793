package fr.caltanor.android.ui

import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient

/** Charge l'interface générée d'une version d'un workspace. */
suspend fun loadUi(client: CaltanorClient, workspace: Workspace, version: Int): Pair<Int, String>? = client.ui(workspace.id, version)
