/*
 * Tests the push path from a Firebase message, through the app's messaging service, to the
 * notification and the ticket it opens. tapNotification hands the service a RemoteMessage with
 * ticket number, area and optionally a contact id, takes the single posted notification and
 * relaunches the activity from its saved content intent, as a tap would. The tests check device
 * registration on the stub, switching to the account the message names, opening the ticket in the
 * wide layout and dropping a message that no signed-in account fits.
 */
package online.evdebex.app.push

import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import online.evdebex.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PushTest : AppTest() {
    /**
     * A getter, so each use builds and creates a new service instance.
     */
    private val service get() = Robolectric.setupService(EvdeBexMessagingService::class.java)

    /** What Firebase hands the app's service for a ticket, then the user's tap on the notification. */
    private fun tapNotification(number: String, area: String, contactId: Int? = null) {
        // contact_id is added only when one is given, so otherwise the data has no such key.
        service.onMessageReceived(RemoteMessage.Builder("evdebex").setData(
            mapOf("ticket_number" to number, "area" to area, "title" to "New reply", "body" to "On $number") +
                (contactId?.let { mapOf("contact_id" to "$it") } ?: emptyMap())
        ).build())
        // single() fails the test if the service posted no notification or more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New reply", shadowOf(notification).contentTitle)
        // The running activity is closed first, so the relaunch starts from the notification's
        // intent alone.
        scenario.close()
        scenario = ActivityScenario.launch<ComponentActivity>(shadowOf(notification.contentIntent).savedIntent)
    }

    @Test
    fun tokenIsRegisteredForTheAccountsAndUnregisteredAtLogout() {
        signIn("anna@example.test", "agent@example.test")
        launch("wait:Tickets")
        service.onNewToken("token-1")
        // Splitting on the token gives three pieces when it appears twice in the device list, once
        // for each signed-in account.
        until { server.read("_stub/devices").split("token-1").size == 3 }
        steps("tap:Alex Agent", "tap:Sign out", "wait:My tickets")
        // until keeps polling, so the check waits for the agent's entry to disappear instead of
        // reading the list once.
        until { !server.read("_stub/devices").contains("agent@example.test") }
    }

    @Test
    fun notificationOpensItsTicketAfterSwitchingToItsAccount() {
        signIn("anna@example.test", "agent@example.test")
        launch("wait:Tickets")
        tapNotification("T-1027", "portal", 101)
        steps("wait:Cannot log in to the portal", "wait:Write a reply")
        // The agent's list was showing, but the contact id moves the app to the customer account
        // before the ticket opens.
        assertEquals("anna@example.test", active().account.email)
        // The pending ticket is cleared once handled, so it does not open again.
        assertNull(PushNotifications.openTicket.value)
    }

    @Test
    fun notificationOfAnotherContactSwitchesTheContextFirst() {
        // Signs in with 103 as the last login argument. The notification then names contact 104 of
        // the same login, and the active id must follow.
        kotlinx.coroutines.runBlocking { repository().login("portal", "multi@example.test", "secret", null, null, 103) }
        launch("wait:My tickets")
        tapNotification("T-1034", "portal", 104)
        steps("wait:Write a reply")
        assertEquals(104, active().account.id)
    }

    @Test
    fun notificationWithoutAFittingAccountIsDropped() {
        signIn("anna@example.test")
        launch("wait:My tickets")
        // Agent area with no contact id while only a customer is signed in, so nothing fits and
        // nothing may open.
        tapNotification("T-1033", "agent")
        steps("wait:My tickets")
        until { PushNotifications.openTicket.value == null }
        assertFalse(compose.onAllNodes(androidx.compose.ui.test.hasText("Write a reply")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun onAWideScreenTheTicketIsSelectedBesideTheList() {
        signIn("anna@example.test")
        launch("wait:Select a ticket")
        tapNotification("T-1027", "portal", 101)
        steps("wait:My tickets", "wait:Write a reply")
    }
}
