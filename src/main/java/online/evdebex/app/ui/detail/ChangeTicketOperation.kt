/*
 * Runs a suspending ticket change, then stores the outcome in the view model's state and sends a
 * message or error event, clearing the updating flag on success and on ApiException.
 */
package online.evdebex.app.ui.detail

import kotlinx.coroutines.flow.update
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.TicketDetail

internal class ChangeTicketOperation(
    private val action: suspend () -> TicketDetail,
    private val model: TicketDetailViewModel,
    private val done: Int,
) {
    suspend operator fun invoke() {
        try {
            val detail = action()
            // Replaces the shown ticket with the one the action returned.
            model._state.update { it.copy(ticket = detail, updating = false) }
            model._events.send(DetailEvent.Message(done))
        } catch (e: ApiException) {
            model._state.update { it.copy(updating = false) }
            model._events.send(DetailEvent.Error(e))
        }
    }
}
