package fr.caltanor.android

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

fun ComposeActivityRule<*>.dump() = allNodes().forEach { println("NODE ${it.config} size=${it.size}") }
