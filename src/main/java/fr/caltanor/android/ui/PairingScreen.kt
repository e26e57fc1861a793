/*
 * Shows the pairing screen, which gets a pairing string from a QR scan or from pasted text and
 * sends both through submit. submit parses the string with PairingInfo.parse. A valid result
 * clears the local error and goes to onPair. A failed parse stores a message in localError
 * instead. The caller owns connecting and error. While connecting is true, a spinner replaces both
 * inputs. A local parse error is shown ahead of the caller's error.
 */
package fr.caltanor.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.caltanor.android.BuildConfig
import fr.caltanor.android.data.PairingInfo

/**
 * Écran d'appairage : scanner le QR affiché sur le PC, ou coller la chaîne d'appairage.
 */
@Composable
fun PairingScreen(
    connecting: Boolean,
    error: String?,
    onPair: (PairingInfo) -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    // Holds the pasted pairing text. remember keeps it across recompositions of this composable.
    var manual by remember { mutableStateOf("") }
    // Holds the message from the last failed parse, or null after a successful parse. When set, it
    // hides the caller's error.
    var localError by remember { mutableStateOf<String?>(null) }

    // A scan result with null contents, as when the scanner is closed without a read, is ignored.
    // In that case localError and onPair are left untouched.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { raw -> submit(raw, onPair, onError = { localError = it }) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)).background(CaltanorColors.accent),
            contentAlignment = Alignment.Center,
        ) { Text("K", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(20.dp))
        Text("Caltanor", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Sur votre PC, ouvrez Caltanor puis « Connecter un téléphone », et scannez le QR code.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(32.dp))

        // While connecting, the scan button and the manual field are not composed, so no second
        // pairing string can be submitted.
        if (connecting) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("Connexion au PC…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // The scanner is limited to QR codes, with the beep off and the orientation left free
            // to rotate.
            Button(
                onClick = {
                    scanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt("Scannez le QR code affiché sur le PC")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Scanner le QR code du PC") }

            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = manual, onValueChange = { manual = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("QR manuel (collez la chaîne caltanor://pair?…)") },
            )
            Spacer(Modifier.height(8.dp))
            // The button is enabled only when the field is not blank. The text is passed to submit
            // as typed, without trimming, so surrounding spaces reach PairingInfo.parse.
            OutlinedButton(
                onClick = { submit(manual, onPair, onError = { localError = it }) },
                modifier = Modifier.fillMaxWidth(), enabled = manual.isNotBlank(),
            ) { Text("Se connecter") }
        }

        (localError ?: error)?.let { msg ->
            Spacer(Modifier.height(16.dp))
            // localError comes first. For example, if a pasted string fails to parse while the
            // caller's error is set, the parse message is shown. After a later successful parse,
            // localError is null and the caller's error is visible again.
            Text(msg, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }

        // The cancel button appears only when the caller supplies onCancel.
        if (onCancel != null) {
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onCancel) { Text("Annuler") }
        }

        Spacer(Modifier.height(32.dp))
        // Reads the version name from the generated BuildConfig of this module.
        Text("Version ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * On a failed parse, submit reports the message and returns without calling onPair. On success, it
 * clears the error before calling onPair, so an old parse message does not stay on screen during
 * connecting.
 */
private fun submit(raw: String, onPair: (PairingInfo) -> Unit, onError: (String?) -> Unit) {
    val info = PairingInfo.parse(raw) ?: return onError("Ce n'est pas un QR code Caltanor.")
    onError(null)
    onPair(info)
}
