/*
 * A function object that passes a chosen list of file URIs to the view model's reply files.
 */
package online.evdebex.app.ui.detail

import android.net.Uri

internal class ReplyFilesSetter(private val viewModel: TicketDetailViewModel) : (List<Uri>) -> Unit {
    override fun invoke(files: List<Uri>) {
        viewModel.setReplyFiles(files)
    }
}
