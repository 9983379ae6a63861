/*
 * A function object that passes each reply text it receives straight to the view model.
 */
package online.evdebex.app.ui.detail

internal class ReplyTextSetter(private val viewModel: TicketDetailViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setReplyText(text)
    }
}
