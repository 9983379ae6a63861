package online.evdebex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.SessionState
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson
import online.evdebex.app.data.dataStore
import online.evdebex.app.start.Steps
import online.evdebex.app.start.StubServer
import online.evdebex.app.start.launchApp
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A test of the whole app: a fresh stub server, no stored settings, MainActivity started as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest(private vararg val stubArgs: String) {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    lateinit var scenario: ActivityScenario<ComponentActivity>
    val app: EvdeBexApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StubServer(*stubArgs)
        // The DataStore and FileProvider's roots outlive one test's application in Robolectric's class loader.
        runBlocking { app.dataStore.edit { it.clear() } }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    fun launch(vararg steps: String) {
        // As if the user had allowed notifications before.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        scenario = launchApp(server)
        steps(*steps)
    }

    fun steps(vararg steps: String) = Steps(compose, scenario).run(*steps)

    /** Picks a new file of [text] through the attachment picker's file entry, as the system's picker would return it. */
    fun attach(name: String, text: String) {
        val file = File(app.cacheDir, name).apply { writeText(text) }
        steps("tap:Attach file", "tap:Attach file")
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** A repository of its own on the stub server, as a restarted app would have. */
    fun repository() = HelpdeskRepository(app, SessionStore(app, apiJson), apiJson, "test").also {
        runBlocking { SessionStore(app, apiJson).setServerUrl(server.url) }
    }

    /** Signs in before the start, the last login active; `agent` logins are agents. */
    fun signIn(vararg emails: String) = repository().also { repository ->
        runBlocking {
            emails.forEach { repository.login(if ("agent" in it) "agent" else "portal", it, "secret", null, null, null) }
            // Its requests carry the token of the state it has seen, which follows the store a moment later.
            emails.lastOrNull()?.let { last -> repository.state.first { (it as? SessionState.SignedIn)?.session?.account?.email == last } }
        }
    }

    /**
     * The active account as stored. DataStore replaces its file by a delete and a rename, so a read while a change is
     * written may find no accounts for a moment.
     */
    fun active() = runBlocking { SessionStore(app, apiJson).sessions.first { it.isNotEmpty() }.first() }

    /** Runs the main looper, its clock going with real time, until [done], for view models without a screen. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
