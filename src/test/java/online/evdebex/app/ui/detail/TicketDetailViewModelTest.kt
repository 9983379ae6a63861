/*
 * Tests TicketDetailViewModel directly against the stub. model signs in, builds the view model for
 * T-1001, collects its one-off events into a list and waits for the ticket to load, so each test
 * starts from a loaded state. The tests check that blank or repeated sends and overlapping changes
 * are dropped, that a draft's note mode comes back only for agents, and that download failures
 * become error events carrying the HTTP status or 0.
 */
package online.evdebex.app.ui.detail

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.evdebex.app.AppTest
import online.evdebex.app.data.Account
import online.evdebex.app.data.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class TicketDetailViewModelTest : AppTest() {
    private fun model(email: String = "agent@example.test"): Pair<TicketDetailViewModel, MutableList<DetailEvent>> {
        val repository = signIn(email)
        val vm = TicketDetailViewModel(repository, "T-1001", active().account)
        val events = mutableListOf<DetailEvent>()
        // Collecting starts before the ticket loads, so events emitted later land in the list in
        // order.
        vm.viewModelScope.launch { vm.events.collect { events += it } }
        until { vm.state.value.ticket != null }
        return vm to events
    }

    @Test
    fun replyIgnoresBlankTextAndASecondSend() {
        val (vm, events) = model()
        val before = vm.state.value.ticket!!.messages.size
        vm.setReplyText("   ")
        vm.sendReply()
        // Whitespace-only text must not start a send.
        assertFalse(vm.state.value.sending)
        vm.setReplyText("Once only")
        vm.sendReply()
        // This call comes while the first send is running and must add nothing: one event and one
        // new message.
        vm.sendReply()
        until { events.isNotEmpty() && vm.state.value.ticket!!.messages.size > before }
        assertEquals(listOf(DetailEvent.Message(online.evdebex.app.R.string.reply_sent)), events)
        assertEquals(before + 1, vm.state.value.ticket!!.messages.size)
        // The reply field is emptied after the send succeeds.
        assertEquals("", vm.state.value.replyText)
    }

    @Test
    fun aSecondChangeWhileOneRunsIsDropped() {
        val (vm, events) = model()
        vm.setStatus("waiting_customer")
        // Issued while the first change is still updating, so it is dropped and the status stays
        // waiting_customer.
        vm.setStatus("resolved")
        until { !vm.state.value.updating }
        assertEquals("waiting_customer", vm.state.value.ticket!!.status)
        vm.setDueDate("2031-01-10", "09:30")
        // The status change gave the first event, and the due date change gives the second.
        until { events.size == 2 }
        assertEquals("2031-01-10" to "09:30", vm.state.value.ticket!!.dueDate to vm.state.value.ticket!!.dueTime)
    }

    @Test
    fun draftNoteModeIsRestoredOnlyForAgents() {
        val repository = signIn("agent@example.test")
        val agent = active().account
        // Differs from the agent account only in its type, so the type alone explains the
        // different restore.
        val customer = agent.copy(type = "customer")
        repository.saveDraft(agent, "T-1001", "Draft", true)
        repository.saveDraft(customer, "T-1001", "Draft", true)
        fun restored(account: Account) =
            TicketDetailViewModel(repository, "T-1001", account).state.value.let { it.replyText to it.internalNote }
        assertEquals("Draft" to true, restored(agent))
        assertEquals("Draft" to false, restored(customer))
    }

    @Test
    fun failedDownloadsBecomeErrorEvents() {
        val (vm, events) = model()
        // An attachment id the stub does not serve: its 404 must reach the error event, and
        // downloadingId must be cleared.
        vm.open(Attachment(99, "gone.txt", downloadUrl = server.url + "attachments/99"))
        until { events.isNotEmpty() && vm.state.value.downloadingId == null }
        assertEquals(404, (events.single() as DetailEvent.Error).error.status)
        server.close()
        // With the stub closed, a known attachment fails at the socket, so the status is 0.
        vm.open(Attachment(1, "error-log.txt", downloadUrl = server.url + "attachments/1"))
        until { events.size == 2 && vm.state.value.downloadingId == null }
        assertEquals(0, (events.last() as DetailEvent.Error).error.status)
        assertNull(vm.state.value.downloadingId)
    }
}
