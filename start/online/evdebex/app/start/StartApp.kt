package online.evdebex.app.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, with Robolectric as the device (README): runs the ticket server replacement,
 * launches the app against it, does the steps of -Dsteps (separated by `;`, see [Steps]) and saves the screen as PNG
 * (at the end, or where a `shot:` step says). -Dqualifiers sets the screen (e.g. w900dp-h600dp), -Dstub the stub
 * server's settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Set before launching, so the activity is created with that screen.
        System.getProperty("qualifiers")?.let(RuntimeEnvironment::setQualifiers)
        // Blank parts are dropped, so an unset or empty -Dstub gives the stub no settings.
        StubServer(*System.getProperty("stub", "").split(' ').filter(String::isNotBlank).toTypedArray()).use { server ->
            launchApp(server).use { scenario ->
                val steps = System.getProperty("steps", "").split(';').map(String::trim).filter(String::isNotEmpty)
                // The screen is saved even when a step fails, to show where it stopped.
                try { Steps(compose, scenario).run(*steps.toTypedArray()) } finally { Steps(compose, scenario).run("shot:start") }
            }
        }
    }
}
