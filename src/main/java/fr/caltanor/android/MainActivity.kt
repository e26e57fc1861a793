/*
 * Hosts the Compose UI and links the app-wide client to this activity's lifecycle: onStart and
 * onStop report foreground and background. Pairing links, from a cold launch or a new intent, are
 * parsed and sent through the same pair callback the UI receives.
 */
package fr.caltanor.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import fr.caltanor.android.data.PairingInfo
import fr.caltanor.android.ui.CaltanorRoot
import fr.caltanor.android.ui.CaltanorTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val app get() = application as CaltanorApplication
    private val client get() = app.client

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CaltanorTheme {
                CaltanorRoot(client, app.speaker, app.updates, ::pair)
            }
        }
        // Only on first creation, so a recreated activity does not pair again from the same
        // intent.
        if (savedInstanceState == null) handleDeepLink(intent)
    }

    // Pairing links can also reach an already running activity; cold
    // launches are handled in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    override fun onStart() {
        super.onStart()
        client.onForeground()
    }

    override fun onStop() {
        super.onStop()
        client.onBackground()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Missing intent or data ends quietly, and unparseable links yield null, so nothing
        // happens.
        val raw = intent?.dataString ?: return
        PairingInfo.parse(raw)?.let { pair(it) }
    }

    private fun pair(info: PairingInfo) {
        // Tied to the activity lifecycle, so destroying the activity cancels an unfinished
        // pairing.
        lifecycleScope.launch {
            client.pair(info, deviceName())
        }
    }

    private fun deviceName(): String {
        val model = Build.MODEL ?: "Android"
        val maker = Build.MANUFACTURER ?: ""
        // "Google" and "Pixel 7" give "Google Pixel 7", while a model already starting with the
        // maker is kept as is; an empty maker always keeps the model alone.
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }
}
