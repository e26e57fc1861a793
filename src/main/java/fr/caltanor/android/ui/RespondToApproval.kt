package fr.caltanor.android.ui

import fr.caltanor.android.data.Approval
import fr.caltanor.android.net.CaltanorClient

/** Répond à une approbation en cours (autoriser ou refuser). */
suspend fun respondToApproval(client: CaltanorClient, approval: Approval, allow: Boolean) = client.answerApproval(approval.id, allow)
