package online.evdebex.app.start

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import java.io.File
import kotlinx.coroutines.runBlocking
import online.evdebex.app.EvdeBexApplication
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson

/**
 * Starts the app as Android does: Firebase set up as its content provider would, the "server" setting pointing at
 * [server], and the activity of the manifest's launcher entry.
 */
fun launchApp(server: StubServer): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<EvdeBexApplication>()
    // FirebaseApp.initializeApp throws if the default app already exists, and the application
    // object outlives a single test.
    if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    // Set before the activity starts, so its first screen already talks to the stub.
    runBlocking { SessionStore(app, apiJson).setServerUrl(server.url) }
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

/**
 * What a user does on the screen, one step at a time: `tap:TEXT`, `type:LABEL=VALUE` (or the field's text for its label), `wait:TEXT` (a part of a text), `back`,
 * `shot:NAME` (a PNG under target/start/).
 */
class Steps(private val compose: ComposeTestRule, private val scenario: ActivityScenario<ComponentActivity>) {
    /**
     * A content description also counts, for icons that have no text.
     */
    private val shown: (String) -> SemanticsMatcher = { hasText(it) or hasContentDescription(it) }

    fun run(vararg steps: String) = steps.forEach { step ->
        try {
            step(step)
        } catch (e: Throwable) {
            // What the screen showed when the step failed, beside the step's name.
            runCatching { step("shot:failed") }
            throw AssertionError("step '$step' failed", e)
        }
    }

    private fun step(step: String) {
        // Split at the first ':' only, so an argument such as "Sort: Most urgent" stays whole; the
        // appended "" gives an argument-less step like "back" an empty argument.
        val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
        compose.waitForIdle()
        when (verb) {
            // The screen's clock goes on while it waits, as on a device (a snackbar times out).
            "wait" -> compose.waitUntil(20_000) {
                compose.mainClock.advanceTimeByFrame()
                // A substring match, so "Deletion requested on" finds the text that goes on with a
                // date.
                compose.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg)).fetchSemanticsNodes().isNotEmpty()
            }
            "tap" -> (shown(arg) and hasClickAction()).let { node ->
                compose.waitUntil(20_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
                // The topmost (a dialog's or menu's over the screen's), by its click action, as a snackbar
                // may lie over it for a moment.
                compose.onAllNodes(node).onLast().performSemanticsAction(SemanticsActions.OnClick)
            }
            "type" -> arg.split('=', limit = 2).let { (label, value) ->
                compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(value)
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "shot" -> {
                // Relative to the working directory; an empty name gives start.png.
                val file = File("target/start/${arg.ifEmpty { "start" }}.png").absoluteFile
                file.parentFile!!.mkdirs()
                file.outputStream().use {
                    compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                println("Screenshot: $file")
            }
            else -> error("unknown step $step")
        }
    }
}
