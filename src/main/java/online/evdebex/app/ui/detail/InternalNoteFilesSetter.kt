package online.evdebex.app.ui.detail

import android.net.Uri

/**
 * Same forwarding as ReplyFilesSetter, as the callback while an internal note is written.
 */
internal class InternalNoteFilesSetter(private val viewModel: TicketDetailViewModel) : (List<Uri>) -> Unit {
    override fun invoke(files: List<Uri>) {
        viewModel.setReplyFiles(files)
    }
}
