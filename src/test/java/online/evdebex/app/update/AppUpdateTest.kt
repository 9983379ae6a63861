/*
 * Tests the update check and installer against stub servers started with the release arguments
 * passed to AppTest. In the optional case the newer release can be postponed. checkNow is also run
 * against further stubs to show when an update is offered and when it is required. In the required
 * case the login is blocked and the user is sent to the unknown-sources setting until installs are
 * allowed. The download is then handed to the package installer, and a damaged download is
 * refused.
 */
package online.evdebex.app.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import online.evdebex.app.AppTest
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson
import online.evdebex.app.start.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OptionalUpdateTest : AppTest("--release-version-code", "17") {
    @Test
    fun optionalUpdateIsOfferedAndPostponed() {
        signIn("anna@example.test")
        launch("wait:Version 0.17 is available.", "tap:Later", "wait:My tickets")
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Version 0.17 is available.")).fetchSemanticsNodes().size)
    }

    @Test
    fun releasesAboveTheVersionAreOfferedAndAboveTheMinimumRequired() = runBlocking {
        val updater = AppUpdater(app, signIn())
        // checkNow returns whether an update is offered, and the required flag comes from the
        // updater's state.
        assertEquals(true to false, updater.checkNow() to updater.state.value.required)
        // Each pair lists the stub's arguments and then the expected offered and required flags.
        // For example, 18 with minimum 17 gives true to true.
        for ((args, expected) in listOf(arrayOf("--release-version-code", "16") to (false to false),
            arrayOf("--release-version-code", "18", "--release-min-version-code", "17") to (true to true),
            arrayOf("--release-version-code", "18", "--release-min-version-code", "16") to (true to false))) {
            StubServer(*args).use {
                // Each temporary stub becomes the server URL for the same updater, and use closes
                // it after the check.
                SessionStore(app, apiJson).setServerUrl(it.url)
                assertEquals(expected, updater.checkNow() to updater.state.value.required)
            }
        }
    }
}

class RequiredUpdateTest : AppTest("--release-version-code", "17", "--release-min-version-code", "17") {
    @Test
    fun requiredUpdateBlocksTheLoginAndInstallsAVerifiedDownload() {
        launch("wait:Update required", "tap:Update now", "wait:Allow this app to install updates")
        // Without install permission, Update now opens the unknown-sources settings instead of
        // downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The sign-in form stays hidden while the update is required.
        assertEquals(0, compose.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().size)
        // With installs allowed, the next tap proceeds to download and hand the file to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        steps("tap:Update now")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        // The package must arrive whole through the content URI: 200 × 1024 = 204 800 bytes.
        assertEquals(200 * 1024, app.contentResolver.openInputStream(installer.data!!)!!.readBytes().size)
    }
}

class DamagedUpdateTest : AppTest("--release-version-code", "17", "--release-min-version-code", "17", "--release-damaged") {
    @Test
    fun damagedDownloadIsRefused() {
        launch("tap:Update now", "wait:The downloaded update is damaged. Try again.")
        // No installer activity is started for the damaged file.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }
}
