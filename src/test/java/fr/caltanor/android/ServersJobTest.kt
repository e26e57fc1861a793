/*
 * Walks one session across two paired PCs: pc from JobTest and a second StubPc seeded with the
 * server name Portable, stopped after each test. serverMenu opens the title dropdown, whose text
 * is the current server name followed by ▾, and taps an item. Each step must therefore wait for
 * the title to change before the new name can be used.
 */
package fr.caltanor.android

import fr.caltanor.stubs.StubPc
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Several PCs: add (and cancel), switch, rename, forget. */
@RunWith(RobolectricTestRunner::class)
class ServersJobTest : JobTest() {
    private val laptop = StubPc.start(File(StubPc.SEED_PATH).readText().replace("Atelier-PC", "Portable"))

    @After fun stopLaptop() = laptop.stop()

    private fun serverMenu(name: String, item: String) {
        rule.onNodeWithText("$name ▾").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun addSwitchRenameAndForgetPcs() {
        rule.paste(pc.pairingLink())
        rule.waitForText("Atelier-PC ▾")
        serverMenu("Atelier-PC", "Ajouter un serveur…")
        rule.onNodeWithText("Annuler").performClick()
        serverMenu("Atelier-PC", "Ajouter un serveur…")
        rule.paste(laptop.pairingLink())
        rule.waitForText("Portable ▾")
        // Other servers are listed in the menu with three leading spaces, so the exact text is
        // needed to switch back.
        serverMenu("Portable", "   Atelier-PC")
        rule.waitForText("Atelier-PC ▾")
        rule.waitForText("Connecté")

        serverMenu("Atelier-PC", "Renommer…")
        rule.onNodeWithText("Nom").performTextReplacement("")
        // An empty name keeps Renommer disabled.
        rule.onNodeWithText("Renommer").assertIsNotEnabled()
        rule.onNodeWithText("Nom").performTextReplacement("Bureau")
        rule.onNodeWithText("Renommer").performClick()
        rule.waitForText("Bureau ▾")
        // The rename reaches pc itself, and the client's list then holds Portable followed by
        // Bureau.
        assertEquals("Bureau", pc.serverName)
        assertEquals(listOf("Portable", "Bureau"), rule.app.client.servers.value.map { it.name })

        // Forgetting the current PC switches to the remaining one; forgetting the last one falls
        // back to the pairing screen.
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Oublier le PC").performClick()
        rule.waitForText("Portable ▾")
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("Oublier le PC").performClick()
        rule.waitForText("Scanner le QR code du PC")
    }
}
