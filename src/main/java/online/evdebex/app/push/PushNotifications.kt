package online.evdebex.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import online.evdebex.app.MainActivity
import online.evdebex.app.R

/** Ticket notifications: the channel, showing one, and the ticket a tapped one asks to open. */
object PushNotifications {
    /**
     * The same id is used to create the channel and to post to it.
     */
    const val CHANNEL = "tickets"

    private val _openTicket = MutableStateFlow<OpenTicket?>(null)

    /** The ticket still to open, until [consumed]. */
    val openTicket: StateFlow<OpenTicket?> = _openTicket.asStateFlow()

    fun createChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel))
                .setDescription(context.getString(R.string.notification_channel_help))
                .build(),
        )
    }

    /** An intent without "ticket_number" leaves the pending ticket as it is. */
    fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        val number = extras.getString("ticket_number") ?: return
        // Our own notifications put digits as text; other senders may put an Int.
        @Suppress("DEPRECATION")
        val contactId = extras.get("contact_id")?.toString()?.toIntOrNull()
        // A newer intent replaces a ticket that has not been consumed yet.
        _openTicket.value = OpenTicket(number, extras.getString("area"), contactId)
    }

    fun consumed() {
        // Until cleared, the StateFlow keeps giving the ticket to every new collector.
        _openTicket.value = null
    }

    /** One notification per ticket; a tap opens MainActivity with the ticket's extras. */
    fun show(context: Context, data: Map<String, String>) {
        val number = data["ticket_number"] ?: return
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another;
        // contact_id travels as text here.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("ticket_number", number)
            .putExtra("area", data["area"])
            .putExtra("contact_id", data["contact_id"])
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the ticket number's hash, so each ticket keeps its own PendingIntent
        // and UPDATE_CURRENT refreshes its extras.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
            .setContentText(data["body"] ?: number)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, number.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        // The same id as the request code, so a new message for a ticket replaces that ticket's
        // earlier notification.
        context.getSystemService(NotificationManager::class.java)?.notify(number.hashCode(), notification)
    }
}
