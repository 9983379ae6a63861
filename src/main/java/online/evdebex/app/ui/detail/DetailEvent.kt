/*
 * One-off detail-screen events: a string-resource message, an API failure, or a URI to open with
 * its MIME type.
 */
package online.evdebex.app.ui.detail

import android.net.Uri
import androidx.annotation.StringRes
import online.evdebex.app.data.ApiException

sealed interface DetailEvent {
    data class Message(@StringRes val text: Int) : DetailEvent
    data class Error(val error: ApiException) : DetailEvent
    data class Open(val uri: Uri, val mimeType: String) : DetailEvent
}
