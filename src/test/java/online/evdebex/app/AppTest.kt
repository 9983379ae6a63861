package online.evdebex.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.evdebex.app.data.dataStore
import online.evdebex.app.start.Steps
import online.evdebex.app.start.StubServer
import online.evdebex.app.start.launchApp
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test of the whole app: a fresh stub server, no stored settings, MainActivity started as the launcher does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private vararg val stubArgs: String) {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    lateinit var scenario: ActivityScenario<ComponentActivity>
    val app: EvdeBexApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StubServer(*stubArgs)
        // The DataStore outlives one test's application in Robolectric's class loader.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    fun launch(vararg steps: String) {
        scenario = launchApp(server)
        steps(*steps)
    }

    fun steps(vararg steps: String) = Steps(compose, scenario).run(*steps)
}
