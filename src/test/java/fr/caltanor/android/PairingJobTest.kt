/*
 * Drives pairing end to end through MainActivity and checks the visible French texts for success
 * or for the error shown. Each test supplies a pairing link by paste, by a scan result or as a
 * VIEW intent. PairingJobTest inherits pc and rule from JobTest. DeepLinkJobTest builds its own
 * rule so that the launch intent already carries a link, and starts a second StubPc seeded with
 * the server renamed Portable. It then checks that a second link adds a server and does not
 * replace the first.
 */
package fr.caltanor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import fr.caltanor.stubs.StubPc
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing from a pasted link, a scanned QR code, through the relay; mistakes shown. */
@RunWith(RobolectricTestRunner::class)
class PairingJobTest : JobTest() {
    @Test
    fun pastedLinkPairsAfterABadOne() {
        // A well-formed https link that is not one of pc's pairing links must show the refusal
        // text, and the field must still accept the valid paste that follows.
        rule.paste("https://example.org/pair?fp=x&token=y&hosts=a")
        rule.onNodeWithText("Ce n'est pas un QR code Caltanor.").assertIsDisplayed()
        rule.paste(pc.pairingLink())
        rule.waitForText("Site vitrine")
        rule.onNodeWithText("Atelier-PC ▾").assertIsDisplayed()
        rule.onNodeWithText("Connecté").assertIsDisplayed()
    }

    @Test
    fun wrongTokenShowsThePcError() {
        // Only the token parameter is swapped, so the request still reaches pc and the text
        // awaited is pc's own refusal; the Se connecter button must stay available for a retry.
        rule.paste(pc.pairingLink().replace(Regex("token=\\w+"), "token=perime"))
        rule.waitForText("Jeton d'appairage invalide ou expiré")
        rule.onNodeWithText("Se connecter").assertExists()
    }

    @Test
    fun scannedCodePairsThroughTheRelayWhenNoHostAnswers() {
        rule.onNodeWithText("Scanner le QR code du PC").performClick()
        // The scan button starts an activity for result; feeding back SCAN_RESULT with a link
        // built with relay = true and lan = false must still end on the workspace list and
        // Connecté.
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        val result = Intent().putExtra("SCAN_RESULT", pc.pairingLink(relay = true, lan = false))
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        rule.waitForText("Site vitrine")
        rule.onNodeWithText("Connecté").assertIsDisplayed()
    }
}

/** A pairing link opened as a deep link, cold (launch intent) then warm (onNewIntent). */
@RunWith(RobolectricTestRunner::class)
class DeepLinkJobTest {
    private val pc = StubPc.start()
    private val laptop = StubPc.start(File(StubPc.SEED_PATH).readText().replace("Atelier-PC", "Portable"))
    /**
     * The launch intent is already a VIEW of pc's link, so the activity starts by pairing with
     * Atelier-PC (the cold path).
     */
    @get:Rule val rule = ComposeActivityRule(MainActivity::class.java) { link(pc.pairingLink()) }

    @After fun stop() { pc.stop(); laptop.stop() }

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun pairsFromAColdThenAWarmLink() {
        rule.waitForText("Atelier-PC ▾")
        rule.controller.newIntent(link(laptop.pairingLink()))
        rule.waitForText("Portable ▾")
        // The warm link must append Portable after Atelier-PC, keeping both servers in that order.
        assertEquals(listOf("Atelier-PC", "Portable"), rule.app.client.servers.value.map { it.name })

        // A rotation recreates the activity with its launch link: nothing is paired again.
        rule.controller.recreate()
        // Ten rounds of sleep and idle give a repeated pairing request from the relaunched intent
        // time to reach pc before the counts are checked.
        repeat(10) { Thread.sleep(100); rule.waitForIdle() }
        rule.waitForText("Portable ▾")
        // pc still knows a single device, so recreating with the same launch link did not pair
        // again.
        assertEquals(1, pc.devices.size)
        assertEquals(listOf("Atelier-PC", "Portable"), rule.app.client.servers.value.map { it.name })
    }
}
