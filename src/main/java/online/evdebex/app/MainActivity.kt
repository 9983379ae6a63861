/*
 * Hosts the whole Compose UI in a single activity, using the repository that the application
 * object built. Push intents go to the push handler both at first launch and whenever a new intent
 * reaches the running activity. The root composable decides what to show in a fixed order. A
 * required update comes first. After that it picks the loading, login or signed-in screen from the
 * repository's session state.
 */
package online.evdebex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.SessionState
import online.evdebex.app.push.PushNotifications
import online.evdebex.app.ui.SignedInApp
import online.evdebex.app.ui.login.LoginScreen
import online.evdebex.app.ui.login.LoginViewModel
import online.evdebex.app.ui.theme.EvdeBexTheme
import online.evdebex.app.ui.update.UpdateRequiredScreen
import online.evdebex.app.ui.update.appUpdater

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast succeeds only when the process's Application is an EvdeBexApplication, whose
        // onCreate runs before any activity and sets repository.
        val repository = (application as EvdeBexApplication).repository
        // Başlatan intent yalnızca ilk oluşturmada işlenir.
        if (savedInstanceState == null) {
            PushNotifications.handleIntent(intent)
        }
        setContent {
            // Tema tercihi repository'den gelir; başlangıç değeri "auto".
            val theme by repository.theme.collectAsStateWithLifecycle(initialValue = "auto")
            EvdeBexTheme(theme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    App(repository)
                }
            }
        }
    }

    // Uygulama açıkken gelen yeni intent'ler de işlenir.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PushNotifications.handleIntent(intent)
    }
}

@Composable
private fun App(repository: HelpdeskRepository) {
    val session by repository.state.collectAsStateWithLifecycle()
    val updater = appUpdater()
    val updateState by updater.state.collectAsStateWithLifecycle()

    // The check runs again on every resume, so an update that becomes required while the app is in
    // the background blocks the UI once the user returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        updater.check()
    }

    // A required update overrides every session state, and the return stops App there, so neither
    // the login nor the signed-in content is composed.
    if (updateState.required) {
        UpdateRequiredScreen()
        return
    }

    when (val s = session) {
        SessionState.Loading -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        // The viewModel factory lambda runs only when the current ViewModelStoreOwner has no
        // LoginViewModel yet, so the instance outlives recomposition and configuration changes.
        SessionState.SignedOut -> LoginScreen(viewModel { LoginViewModel(repository) })
        // Oturum token'ı değişince oturum içeriği sıfırdan kurulur.
        is SessionState.SignedIn -> key(s.session.token) {
            SignedInApp(repository, s.session.account, s.others)
        }
    }
}
