package fr.caltanor.android.data

import android.content.Context
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file ServerStore reads: the tests seed legacy keys and a broken "servers"
     * value here, and check that keys are gone.
     */
    private val prefs get() = app.getSharedPreferences("caltanor.server", Context.MODE_PRIVATE)
    /**
     * Fingerprint defaults to fp-<id>, so replacement by deviceId and replacement by fingerprint
     * can be triggered separately.
     */
    private fun server(id: String, fp: String = "fp-$id", relay: Relay? = null) =
        SavedServer("PC $id", listOf("h:1", "h:2"), fp, id, "tok-$id", relay)

    @Test
    fun `parse reads a full link and derives the relay socket`() {
        // The leading space and trailing newline must be ignored, the empty host between the two
        // commas dropped, and the relay URL's trailing slash removed.
        val p = PairingInfo.parse(" caltanor://pair?name=Bureau&hosts=10.0.0.2:9,,pc.lan:9&fp=AB:CD&token=t1" +
            "&relay=https://r.io/&pc=pc1&rt=r1\n")
        assertEquals(PairingInfo("Bureau", listOf("10.0.0.2:9", "pc.lan:9"), "AB:CD", "t1",
            Relay("https://r.io", "pc1", "r1")), p)
        // The socket URL maps https to wss and appends /v2; the next line checks that http maps to
        // ws and the port is kept.
        assertEquals("wss://r.io/v2", p!!.relay!!.socketUrl)
        assertEquals("ws://r:80/v2", Relay("http://r:80", "p", "t").socketUrl)
    }

    @Test
    fun `parse keeps the pairing without a complete relay and rejects bad links`() {
        val base = "caltanor://pair?hosts=h:1&fp=F&token=T"
        // With no name the default is "PC". A relay lacking pc (here), rt or a URL keeps the
        // pairing but drops the relay.
        assertEquals(PairingInfo("PC", listOf("h:1"), "F", "T"), PairingInfo.parse("$base&relay=https://r&rt=x"))
        assertNull(PairingInfo.parse("$base&relay=https://r&pc=x")!!.relay)
        assertNull(PairingInfo.parse("$base&relay=&pc=x&rt=y")!!.relay)
        // Each link here must give null: missing fp, missing token, only empty hosts, no hosts,
        // another scheme, another host part, and empty text. The link is the assert message.
        listOf(
            "caltanor://pair?hosts=h:1&token=T", "caltanor://pair?hosts=h:1&fp=F",
            "caltanor://pair?hosts=,,&fp=F&token=T", "caltanor://pair?fp=F&token=T",
            "https://pair?hosts=h:1&fp=F&token=T", "caltanor://other?hosts=h:1&fp=F&token=T", "",
        ).forEach { assertNull(it, PairingInfo.parse(it)) }
    }

    @Test
    fun `legacy flat keys migrate once into the active server`() {
        // commit writes synchronously, so the store built next sees the old flat layout.
        prefs.edit().putString("deviceId", "d1").putString("name", "Vieux").putString("hosts", "a:1,,b:2")
            .putString("fingerprint", "F").putString("deviceToken", "T").commit()
        val legacy = SavedServer("Vieux", listOf("a:1", "b:2"), "F", "d1", "T")
        // Building the store migrates: hosts are split on commas with the empty entry dropped, and
        // every flat key is removed.
        assertEquals(listOf(legacy), ServerStore(app).all())
        listOf("deviceId", "name", "hosts", "fingerprint", "deviceToken").forEach { assertFalse(it, prefs.contains(it)) }
        // A second store must not migrate again or duplicate the entry, and the migrated server is
        // the active one.
        val again = ServerStore(app)
        assertEquals(listOf(legacy), again.all())
        assertEquals(legacy, again.load())
    }

    @Test
    fun `save replaces by deviceId or fingerprint, moves last and activates`() {
        val store = ServerStore(app)
        val a = server("a")
        val b = server("b", relay = Relay("https://r", "pc", "rt"))
        store.save(a)
        store.save(b)
        // A fresh store reads the same order, so save persists.
        assertEquals(listOf(a, b), ServerStore(app).all())
        val a2 = server("a", fp = "new").copy(name = "Renommé")
        // Same deviceId with a new fingerprint: a2 replaces a, moves to the end and becomes
        // active.
        store.save(a2)
        assertEquals(listOf(b, a2), store.all())
        assertEquals(a2, store.load())
        // New deviceId but b's fingerprint: c replaces b rather than adding a third server.
        val c = server("c", fp = "fp-b")
        store.save(c)
        assertEquals(listOf(a2, c), store.all())
        assertEquals(c, store.load())
    }

    @Test
    fun `bad json reads empty, active falls back to the first, remove activates the first left`() {
        // An unparseable list must read as empty rather than throw.
        prefs.edit().putString("servers", "{oops").commit()
        val store = ServerStore(app)
        assertEquals(emptyList<SavedServer>(), store.all())
        assertNull(store.load())
        val (a, b, c) = listOf("a", "b", "c").map { server(it) }.onEach { store.save(it) }
        store.setActive("b")
        assertEquals(b, store.load())
        // For an unknown id, load falls back to the first server, a.
        store.setActive("gone")
        assertEquals(a, store.load())
        store.setActive("c")
        // Although c was active, removing b leaves a active, the first remaining server.
        store.remove("b")
        assertEquals(listOf(a, c), store.all())
        assertEquals(a, store.load())
        store.remove("a")
        store.remove("c")
        assertEquals(emptyList<SavedServer>(), store.all())
        assertNull(store.load())
        // Emptying the list also clears the active key.
        assertFalse(prefs.contains("active"))
    }
}
