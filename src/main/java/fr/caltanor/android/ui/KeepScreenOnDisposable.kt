/*
 * Clears the view's keep-screen-on flag once the owning Compose effect is disposed.
 */
package fr.caltanor.android.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
