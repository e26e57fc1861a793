/*
 * Robolectric tests that run the app against the simulated PC (pc) after pairing, and check how
 * the client reconnects. The first test backgrounds the app until the connection closes, has the
 * PC emit one task update, then brings the app back and expects a replay of exactly that update.
 * The second test stops the PC and expects automatic retries in the foreground only. A manual
 * "Reconnecter" click must still try again.
 */
package fr.caltanor.android

import fr.caltanor.android.data.TaskLine
import fr.caltanor.android.data.TaskStatus
import fr.caltanor.android.net.ConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved PC on foreground (login, hello replaying after lastEventId), failures and retries. */
@RunWith(RobolectricTestRunner::class)
class ConnectionJobTest : JobTest() {
    private val client get() = rule.app.client

    /**
     * Runs before each test: pairing through the pasted link and waiting for the workspace name
     * means every test starts connected.
     */
    @Before fun pair() {
        rule.paste(pc.pairingLink())
        rule.waitForText("Site vitrine")
    }

    @Test
    fun foregroundReconnectsAndReplaysOnlyWhatWasMissed() {
        // This is the baseline count. The replay must add exactly one item on top of it.
        val seen = client.items.value.size
        rule.controller.pause().stop()
        rule.waitUntil("closed in background") { client.status.value == ConnectionStatus.Disconnected }
        // The update is emitted while the client is disconnected, so it is the only event the
        // client misses.
        pc.emitTaskUpdate("ws-1", "t-3", "done")
        rule.controller.start().resume()
        rule.waitUntil("replay") { client.items.value.size == seen + 1 }
        val ids = client.items.value.map { it.id }
        // Ids that are already sorted and distinct show that nothing was replayed twice or out of
        // order.
        assertEquals(ids.distinct().sorted(), ids)
        val line = client.items.value.last() as TaskLine
        assertEquals("t-3" to TaskStatus.DONE, line.task.id to line.task.status)
        assertEquals(TaskStatus.DONE, client.workspaces.value.first { it.id == "ws-1" }.tasks.first { it.id == "t-3" }.status)
        rule.onNodeWithText("Connecté").assertIsDisplayed()
    }

    @Test
    fun lostPcIsRetriedInForegroundOnlyAndOffersReconnect() {
        pc.stop()
        rule.waitForText("Déconnecté")
        // The backoff tries again by itself while the app is in the foreground...
        rule.waitUntil("automatic retry") { client.status.value is ConnectionStatus.Failed }
        rule.onNodeWithText("Reconnecter").assertIsDisplayed()
        // ...and never in the background.
        client.onBackground()
        // The real-time pause gives any background retry time to happen. The status must still be
        // Disconnected afterwards.
        Thread.sleep(1_200)
        rule.waitForIdle()
        assertEquals(ConnectionStatus.Disconnected, client.status.value)
        rule.onNodeWithText("Reconnecter").performClick()
        rule.waitUntil("manual retry") { client.status.value is ConnectionStatus.Failed }
    }
}
