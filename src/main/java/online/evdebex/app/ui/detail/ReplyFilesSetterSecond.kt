package online.evdebex.app.ui.detail

import android.net.Uri

/**
 * Same forwarding as ReplyFilesSetter, as a separate callback instance.
 */
internal class ReplyFilesSetterSecond(private val viewModel: TicketDetailViewModel) : (List<Uri>) -> Unit {
    override fun invoke(files: List<Uri>) {
        viewModel.setReplyFiles(files)
    }
}
