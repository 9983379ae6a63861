/*
 * Renders the row at a lazy-list index as a message card, wired to the view model's open action.
 */
package online.evdebex.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.evdebex.app.data.Message

internal class ConversationItemContent(
    private val items: List<Any?>,
    private val state: TicketDetailUiState,
    private val viewModel: TicketDetailViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a Message; any other type throws ClassCastException here.
        val message = items[index] as Message
        val downloadingId = state.downloadingId
        MessageCard(message, downloadingId, { viewModel.open(it) })
    }
}
