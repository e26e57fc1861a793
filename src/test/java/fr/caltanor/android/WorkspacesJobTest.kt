/*
 * Each test starts paired, because the @Before step pastes pc's link and waits for the list. The
 * first test checks the cards' last lines and the quota of the first account with limits. It also
 * checks that an agent at work replaces a card's last line and that opening a workspace and going
 * back returns to the list. The second test renames a workspace through the long-press dialog and
 * checks the name pc stores.
 */
package fr.caltanor.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The workspaces list and the rename of a workspace. */
@RunWith(RobolectricTestRunner::class)
class WorkspacesJobTest : JobTest() {
    @Before fun pair() {
        rule.paste(pc.pairingLink())
        rule.waitForText("Site vitrine")
    }

    @Test
    fun listShowsCardsAndQuotasOpensAWorkspaceAndGoesBack() {
        // Card lines are prefixed with the author's name, Système for system messages.
        rule.onNodeWithText("Système : Hugo demande une autorisation.").assertIsDisplayed()
        rule.onNodeWithText("Paul : C'est noté, Léa s'en charge.").assertIsDisplayed()
        rule.onNodeWithText("Dossier introuvable sur le PC").assertIsDisplayed()
        // Quotas of the first account with limits.
        rule.onNodeWithText("weekly").assertIsDisplayed()
        rule.onNodeWithText("80 %").assertIsDisplayed()
        // An agent at work beats the last message.
        pc.replyPauseMs = 2_000
        // Sending straight through the client with a 2 s pause makes Paul's working line replace
        // that card's last message.
        rule.app.client.let { client -> kotlinx.coroutines.runBlocking { client.send("ws-2", "Un devis ?") } }
        rule.waitForText("Paul travaille…")
        // Tapping this card must open nothing, while Boutique en ligne opens its Discussion tab.
        rule.onNodeWithText("Archives 2023").performClick()
        rule.onNodeWithText("Discussion").assertDoesNotExist()
        rule.onNodeWithText("Boutique en ligne").performClick()
        rule.waitForText("Discussion")
        // System back must return to the list.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Archives 2023")
        rule.onNodeWithText("Discussion").assertDoesNotExist()
    }

    @Test
    fun longPressRenamesAWorkspace() {
        rule.onNodeWithText("Site vitrine").performLongClick()
        rule.onNodeWithText("Nom du workspace").assertIsDisplayed()
        rule.onNodeWithText("Nom").performTextReplacement("  ")
        rule.onNodeWithText("Renommer").assertIsNotEnabled()
        // A name of only spaces keeps Renommer disabled, and the name is trimmed before pc stores
        // it.
        rule.onNodeWithText("Nom").performTextReplacement(" Vitrine 2027 ")
        rule.onNodeWithText("Renommer").performClick()
        rule.waitForText("Vitrine 2027")
        assertEquals("Vitrine 2027", pc.workspaceName("ws-1"))
    }
}
