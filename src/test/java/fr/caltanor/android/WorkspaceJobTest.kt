/*
 * Runs the workspace screen against pc through JobTest's helpers. openWorkspace pairs if the
 * pairing screen is shown, then opens a workspace and a tab; send fills Message and taps Envoyer.
 * Between steps, tests change pc's behaviour through replyPauseMs, failReset, requestApproval,
 * emitTaskUpdate or its state under lock, then wait for visible text. shows, gone and rows read
 * the Compose tree, rows giving each node's text pieces so that a row can be matched as a whole.
 */
package fr.caltanor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** The workspace screen (chat, STOP and reset, approvals, point, team) against the stand-in PC. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceJobTest : JobTest() {
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    private fun gone(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    /**
     * Each node yields its Text values as strings, or an empty list, so a count and a label in one
     * node compare as a list such as ["1", " À valider"].
     */
    private fun rows() = rule.allNodes().map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun chatShowsHistoryAndSendsTextWithAFile() {
        openWorkspace("Site vitrine", "Discussion")
        rule.waitForText("Peux-tu préparer le site vitrine ?")
        shows("Oui, je répartis le travail dans l'équipe.", "Hugo demande une autorisation.",
            "Hugo · Bash npm test", "+ 2 actions", "📋 t-4 Mettre en place le dépôt : fait Hugo")
        // Earlier tool calls are grouped, two of them hidden behind + 2 actions until it is
        // tapped.
        gone("Hugo · Read index.html")
        rule.onNodeWithText("+ 2 actions").performClick()
        shows("Hugo · Read index.html", "Hugo · Edit contact.html")
        // Envoyer stays disabled while Message is empty.
        rule.onNodeWithText("Envoyer").assertIsNotEnabled()

        val uri = Uri.parse("content://fr.caltanor.test/document/42")
        // The resolver is primed with the bytes and a cursor giving the display name, so the
        // picked URI yields devis.pdf both as name and as content.
        shadowOf(rule.activity.contentResolver).apply {
            registerInputStream(uri, "devis signé".byteInputStream())
            setCursor(uri, RoboCursor().apply {
                setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
                setResults(arrayOf(arrayOf("devis.pdf")))
            })
        }
        rule.onNodeWithText("📎").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForText("📎 devis.pdf")
        // The file is uploaded to pc under uploads/ with its display name.
        assertEquals("devis signé", pc.uploads["uploads/devis.pdf"]?.decodeToString())

        // A 500 ms pause keeps the typing indicator on screen long enough to be seen before the
        // final reply, which also lists the received file.
        pc.replyPauseMs = 500
        send("Ajoute une page Tarifs")
        rule.waitForText("Maëlle · écrit…")
        rule.waitUntil("the final reply") { rule.onNodeWithText("Maëlle · écrit…").find().isEmpty() }
        shows("Bien reçu : « Ajoute une page Tarifs ». Je m'en occupe. Fichiers reçus : devis.pdf.",
            "Ajoute une page Tarifs", "📎 devis.pdf")
        gone("✕")
    }

    @Test
    fun stopCutsTheReplyAndNewDiscussionResetsOrShowsTheError() {
        openWorkspace("Site vitrine", "Discussion")
        // A 2 s pause keeps the reply running long enough for STOP to be pressed.
        pc.replyPauseMs = 2_000
        send("Refais le menu")
        rule.waitForText("Maëlle · écrit…")
        rule.onNodeWithText("STOP").performClick()
        rule.waitForText("Travail interrompu")
        gone("Maëlle · écrit…")

        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Nouvelle discussion").performClick()
        rule.waitForText("Nouvelle discussion avec Maëlle")
        // The text with the ellipsis must not remain, either after a successful reset or after a
        // failed one.
        gone("Nouvelle discussion…")
        // failReset makes pc refuse the next reset, so the error text is shown instead.
        pc.failReset = true
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Nouvelle discussion").performClick()
        rule.waitForText("Réinitialisation impossible")
        gone("Nouvelle discussion…")
    }

    @Test
    fun approvalsOfTheOpenWorkspaceAreAnswered() {
        openWorkspace("Site vitrine", "Discussion")
        rule.waitForText("Exécuter npm install dans le dossier du site")
        shows("Hugo demande votre accord", "Refuser")
        rule.onNodeWithText("Autoriser").performClick()
        rule.waitForText("Autorisé : Exécuter npm install dans le dossier du site")
        gone("Hugo demande votre accord")

        // A request for ws-2 must not show while ws-1 is open; only Inès's request for ws-1
        // appears, and refusing it leaves only the ws-2 one in pc.approvals.
        pc.requestApproval("ws-2", "Léa", "Vider le cache")
        pc.requestApproval("ws-1", "Inès", "Publier la page À propos")
        rule.waitForText("Inès demande votre accord")
        gone("Léa demande votre accord")
        rule.onNodeWithText("Refuser").performClick()
        rule.waitForText("Refusé : Publier la page À propos")
        gone("Inès demande votre accord")
        assertEquals(listOf("Vider le cache"), pc.approvals)

        // Many pending approvals leave the field and "Envoyer" on screen.
        repeat(7) { pc.requestApproval("ws-1", "Hugo", "Étape ${it + 1}") }
        rule.waitForText("Étape 7")
        shows("Message", "Envoyer")
        send("Je regarde ça")
        rule.waitUntil("the message on the PC") { "Je regarde ça" in pc.messages("ws-1") }
    }

    @Test
    fun pointShowsTicketsSummaryAndWhatChangedSinceTheLastVisit() {
        openWorkspace("Site vitrine", "Discussion")
        // A 10 s pause keeps Maëlle's reply pending, so the Point tab can show her answering.
        pc.replyPauseMs = 10_000
        send("Où en est-on ?")
        rule.onNodeWithText("Point").performClick()
        rule.waitForText("Le formulaire avance ; la palette attend votre avis.")
        // The single text with the remaining-work prefix ends with a time that must equal the
        // client's eta for ws-1, formatted as HH:mm in the French locale.
        val eta = rows().flatten().single { it.startsWith("≈ 95 min de travail restant · fin prévue ") }
        val end = rule.app.client.points.value.getValue("ws-1").eta!!
        assertEquals(SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(end)), eta.substringAfterLast(' '))
        rule.waitForText("Maëlle · répond…")
        // The count and the label are separate pieces of one node, so the whole row is compared.
        assertTrue(listOf("1", " À valider") in rows())
        shows("Choisir la palette", "• Hébergement en France", "• Pas de cookies tiers")
        // At first only the task awaiting validation is listed; the in-progress task appears once
        // the En cours filter is tapped.
        gone("Intégrer le formulaire de contact", "Depuis votre dernière visite")
        rule.onNodeWithText(" En cours").performClick()
        shows("Intégrer le formulaire de contact")
        gone("Choisir la palette")
        rule.onNodeWithText("2025-01-14 — Bilan du jour").performClick()
        shows("Dépôt prêt, préproduction en échec (certificat).")
        // pc's state is edited under its lock, and Faire le point must fetch the new summary.
        synchronized(pc.lock) { pc.state.getJSONObject("points").getJSONObject("ws-1").put("summary", "Palette validée.") }
        rule.onNodeWithText("Faire le point").performClick()
        rule.waitForText("Palette validée.")

        rule.onNodeWithText("←").performClick()
        // Task changes emitted while the workspace is closed are summed up on the next visit, and
        // OK dismisses that section.
        pc.emitTaskUpdate("ws-1", "t-1", "done")
        pc.emitTaskUpdate("ws-1", "t-2", "review")
        openWorkspace("Site vitrine", "Point")
        rule.waitForText("1 terminé · 1 à valider")
        assertTrue(listOf("2", " À valider") in rows())
        shows("Choisir la palette", "Intégrer le formulaire de contact")
        rule.onNodeWithText("OK").performClick()
        gone("Depuis votre dernière visite")
    }

    @Test
    fun teamHiresEditsAndRemovesAgentsAndTheWorkspaceIsRenamed() {
        openWorkspace("Site vitrine", "Équipe")
        // Usage appears in thousands of read and written tokens with the turn count.
        rule.waitForText("21 k lus · 3 k écrits · 6 tours")
        shows("session", "80 %")
        rule.onNodeWithText("Engager un agent…").performClick()
        rule.waitForText("★ 🎨 Designer · Création")
        shows("🔍 Testeur · Qualité")
        // Picking this skill adds an agent whose card reads Designer · large.
        rule.onNodeWithText("★ 🎨 Designer · Création").performClick()
        rule.waitForText("Designer · large")

        rule.onNodeWithText("Inès").performClick()
        // A blank name keeps Enregistrer disabled; the saved name must show once the dialog has
        // closed.
        rule.onNodeWithText("Nom").performTextReplacement(" ")
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        rule.onNodeWithText("Nom").performTextReplacement("Inès Roux")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.waitUntil("the dialog closed") { rule.onNodeWithText("Enregistrer").find().isEmpty() }
        rule.waitForText("Inès Roux")
        rule.onNodeWithText("Hugo").performClick()
        rule.onNodeWithText("Retirer").performClick()
        rule.waitUntil("Hugo removed") { rule.onNodeWithText("Hugo").find().isEmpty() }
        rule.onNodeWithText("Maëlle").performClick()
        rule.onNodeWithText("Retirer").performClick()
        // Removing Maëlle is refused with this message, and Annuler closes the dialog.
        rule.waitForText("La cheffe ne peut pas être retirée")
        rule.onNodeWithText("Annuler").performClick()
        // pc's team for ws-1 ends without Hugo and with Inès renamed.
        assertEquals(listOf("Maëlle", "Inès Roux", "Zoé"), pc.agents("ws-1"))

        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Renommer…").performClick()
        rule.onNodeWithText("Nom").performTextReplacement("Site vitrine 2025")
        rule.onNodeWithText("Renommer").performClick()
        rule.waitForText("Site vitrine 2025")
        assertEquals("Site vitrine 2025", pc.workspaceName("ws-1"))
    }
}
