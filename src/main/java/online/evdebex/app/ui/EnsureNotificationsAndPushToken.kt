/*
 * Asks for the notification permission when it is missing, then registers the push token whatever
 * the outcome.
 */
package online.evdebex.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import online.evdebex.app.data.HelpdeskRepository

/** Na Android 13+ traži POST_NOTIFICATIONS, pa uvijek osvježi push token za račun. */
internal suspend fun ensureNotificationsAndPushToken(
    context: Context,
    permissions: ManagedActivityResultLauncher<String, Boolean>,
    repo: HelpdeskRepository,
) {
    // Notification permission is only requested at runtime on Android 13 and later, so older
    // versions skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // Launch returns immediately, without waiting for the user's answer.
        permissions.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    // Runs even if permission is denied or still pending.
    repo.registerPushToken()
}
