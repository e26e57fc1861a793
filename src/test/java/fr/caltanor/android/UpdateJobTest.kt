/*
 * Checks the update offer that follows pairing with relay = true. The banner names the offered
 * version, a failed download shows its HTTP status, and a successful download starts a VIEW intent
 * on the saved file. pc.apkStatus and pc.offeredVersionCode decide what pc answers, so each must
 * be set before the step that reads it.
 */
package fr.caltanor.android

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The relay offers a newer version; the banner downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest : JobTest() {
    @Test
    fun bannerInstallsTheNewerVersionAndShowsFailures() {
        // The first attempt gets 404, so the error text must appear before the retry.
        pc.apkStatus = 404
        rule.paste(pc.pairingLink(relay = true))
        rule.waitForText("Caltanor 2.1.0 est disponible")
        rule.onNodeWithText("Mettre à jour").performClick()
        rule.waitForText("Téléchargement impossible (HTTP 404)")

        pc.apkStatus = 200
        rule.onNodeWithText("Mettre à jour").performClick()
        val installer = shadowOf(rule.activity.application)
        rule.waitUntil("installer") { installer.peekNextStartedActivity() != null }
        val intent = installer.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Masking the flags checks that the install intent grants read access to the content URI,
        // whatever other flags it carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("content://fr.caltanor.android.files/updates/caltanor-2.1.0.apk", intent.data.toString())
        // The APK is saved under cacheDir/updates with the version in its name, the same path
        // exposed by the content URI above.
        assertEquals("PK stand-in APK 2.1.0", File(rule.activity.cacheDir, "updates/caltanor-2.1.0.apk").readText())
        // A successful retry must remove the earlier 404 message.
        rule.waitUntil("error cleared") { rule.onNodeWithText("Téléchargement impossible (HTTP 404)").find().isEmpty() }
    }

    @Test
    fun noBannerWhenTheRelayHasNothingNewer() {
        // pc offers version code 20000, which the app must not treat as newer; waiting for Site
        // vitrine ensures the list has loaded before the banner's absence is checked.
        pc.offeredVersionCode = 20000
        rule.paste(pc.pairingLink(relay = true))
        rule.waitForText("Site vitrine")
        rule.onNodeWithText("Mettre à jour").assertDoesNotExist()
    }
}
