package online.evdebex.app.ui.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import online.evdebex.app.R

/**
 * Hands a downloaded file (a FileProvider [uri]) to a viewer app with read permission; without a
 * viewer a no_app_to_open toast is shown.
 */
fun openAttachment(context: Context, uri: Uri, mimeType: String) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Outside an activity a new task is required to start one.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_LONG).show()
    }
}
