package online.evdebex.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import online.evdebex.app.EvdeBexApplication

/** Receives ticket messages and new push tokens from Firebase. */
class EvdeBexMessagingService : FirebaseMessagingService() {
    // Not cancelled when the service stops, so a registration started here still finishes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        // Only the data payload is read; a message without "ticket_number" shows nothing.
        PushNotifications.show(this, message.data)
    }

    override fun onNewToken(token: String) {
        val repository = (application as EvdeBexApplication).repository
        // Registration suspends on the network, so it runs in this scope instead of on the
        // callback's thread.
        scope.launch { repository.registerPushToken(token) }
    }
}
