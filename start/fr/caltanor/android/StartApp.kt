// The start command (see README): starts the stand-in PC of stubs/, launches the app
// (CaltanorApplication + MainActivity) under Robolectric, pastes the PC's pairing link as a user
// would, then prints the texts on screen and saves a screenshot as target/start/<screen>.png.
package fr.caltanor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : JobTest() {
    @Test
    fun start() {
        show("pairing")
        val link = pc.pairingLink(relay = true)
        println("Pairing link of the stand-in PC: $link")
        rule.paste(link)
        rule.waitForText("Site vitrine")
        show("workspaces")
    }

    private fun show(screen: String) {
        println("---- $screen: texts on screen ----")
        rule.allNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }.forEach { println("  $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/$screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $png ----")
    }
}
