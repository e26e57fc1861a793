package fr.caltanor.android

import fr.caltanor.stubs.StubPc
import org.junit.After
import org.junit.Rule

/** A job run from MainActivity, as a user would, against the stand-in PC on loopback. */
abstract class JobTest {
    protected val pc = StubPc.start()
    @get:Rule val rule = ComposeActivityRule(MainActivity::class.java)

    @After fun stopPc() = pc.stop()

    /** Pairs with [pc] if needed, opens the workspace [name] and its [tab]. */
    protected fun openWorkspace(name: String, tab: String) {
        if (rule.onNodeWithText("Se connecter").find().isNotEmpty()) rule.paste(pc.pairingLink())
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        rule.waitForText(tab)
        rule.onNodeWithText(tab).performClick()
    }

    /** Types [text] in the discussion and sends it. */
    protected fun send(text: String) {
        rule.onNodeWithText("Message").performTextReplacement(text)
        rule.onNodeWithText("Envoyer").performClick()
    }
}

/** Waits for the stand-in PC's answers, idling the main looper, until [condition] holds. */
fun ComposeActivityRule<*>.waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        waitForIdle()
    }
}

fun ComposeActivityRule<*>.waitForText(text: String) =
    waitUntil("text '$text'") { onNodeWithText(text).find().isNotEmpty() }

/** Pastes [link] in the pairing screen and presses "Se connecter", as a user would. */
fun ComposeActivityRule<*>.paste(link: String) {
    onNodeWithText("QR manuel (collez la chaîne caltanor://pair?…)").performTextReplacement(link)
    onNodeWithText("Se connecter").performClick()
}

val ComposeActivityRule<MainActivity>.app get() = activity.application as CaltanorApplication
