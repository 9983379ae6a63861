/*
 * Covers ticket creation through the UI and through NewTicketViewModel. form signs in and opens
 * the new-ticket form. describe fills subject and description, submits with the given button label
 * and waits for the created ticket's subject. The UI tests cover a customer with an attachment,
 * and an agent creating for an existing contact, for a new contact and as an internal ticket. The
 * last test drives the view model directly to check error folding and search cancellation.
 */
package online.evdebex.app.ui.create

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.evdebex.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w320dp-h1400dp")
class NewTicketTest : AppTest() {
    private fun form(email: String) {
        signIn(email)
        launch("tap:New ticket")
    }

    /**
     * The submit label differs: customers press Submit, agents Create ticket.
     */
    private fun describe(submit: String) =
        steps("type:Subject=Scanner jams", "type:Description=Every second page jams.", "tap:$submit", "wait:Scanner jams")

    @Test
    fun customerCreatesATicketWithAFile() {
        form("anna@example.test")
        // Submitting the empty form first must show the required-field error.
        steps("wait:Queue: General", "tap:Submit", "wait:This field is required", "tap:Help", "wait:New ticket help", "tap:Close")
        // Attached before submitting, so the created ticket must list scan.txt.
        attach("scan.txt", "jam report")
        describe("Submit")
        steps("wait:scan.txt", "wait:Customer: Anna Novak")
    }

    @Test
    fun agentCreatesATicketForAContact() {
        form("agent@example.test")
        steps("type:Search contact=Carl", "tap:Carl Client")
        describe("Create ticket")
        steps("wait:Customer: Carl Client")
    }

    @Test
    fun agentCreatesATicketForANewContact() {
        form("agent@example.test")
        // The first Create ticket has no company and must fail with the required error. The
        // company is then found by typing a prefix.
        steps("tap:New contact", "type:Name=Nina New", "type:E-mail=nina@example.test", "type:Subject=Scanner jams",
            "type:Description=Every second page jams.", "tap:Create ticket", "wait:This field is required",
            "type:Choose company=Glob", "tap:Globex", "tap:Create ticket", "wait:Customer: Nina New")
        // The new contact's address must appear in the stub's mail outbox.
        assertEquals(true, "nina@example.test" in server.read("_stub/outbox"))
    }

    @Test
    fun agentCreatesAnInternalTicket() {
        form("agent@example.test")
        steps("tap:Internal ticket", "type:Assignee=Bea", "tap:Bea Agent")
        describe("Create ticket")
        steps("wait:Assignee: Bea Agent")
    }

    @Test
    fun serversFileErrorsFoldIntoOneFieldAndASearchCancelsThePrevious() {
        // signIn returns the repository the view model is built on.
        val repository = signIn("agent@example.test")
        val vm = NewTicketViewModel(repository, active().account)
        val created = mutableListOf<String>()
        // Records every created ticket; the list must stay empty because submit fails.
        vm.viewModelScope.launch { vm.created.collect { created += it } }
        vm.searchContacts("Carl")
        vm.searchAgents("Bea")
        until { vm.state.value.agentResults.isNotEmpty() }
        // The agent search started right after the contact search leaves contactResults empty, as
        // the test name says it cancels the previous search.
        assertEquals(emptyList<Any>(), vm.state.value.contactResults)
        vm.startInternal()
        vm.chooseAgent(vm.state.value.agentResults.first())
        // A zero-byte file in the cache directory, the only attachment of the internal ticket.
        val empty = java.io.File(app.cacheDir, "empty.txt").apply { writeText("") }
        vm.update { it.copy(subject = "S", body = "B", files = listOf(android.net.Uri.fromFile(empty))) }
        vm.submit("required")
        // Waits for saving to end with field errors present, because saving is also false before
        // the submit starts.
        until { !vm.state.value.saving && vm.state.value.fieldErrors.isNotEmpty() }
        // The server's errors for the file end up under the single files key, with no general
        // error and no ticket created.
        assertEquals(setOf("files"), vm.state.value.fieldErrors.keys)
        assertEquals(null to emptyList<String>(), vm.state.value.error to created)
    }
}
