/*
 * UI tests for the ticket list and the account menu. They cover agent filtering, sorting, search
 * and paging, the wide two-pane layout, customer company tickets, theme, adding, switching and
 * signing out accounts, switching company and requesting deletion. Sort and theme are read back
 * through a new SessionStore over the app context to check they were stored. The sign-out test
 * calls the stub directly to check the old token is refused.
 */
package online.evdebex.app.ui.tickets

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.evdebex.app.AppTest
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

class TicketListTest : AppTest() {
    @Test
    fun agentFiltersSortsSearchesAndPages() {
        signIn("agent@example.test")
        // Newest order puts T-1033 on top. Scrolling far down must then bring T-1001 into view.
        launch("wait:Tickets", "tap:Sort: Most urgent", "tap:Newest", "wait:T-1033")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(24)
        steps("wait:T-1001", "type:Search=Printer", "wait:Printer offline", "type:Printer=zzz", "wait:No tickets", "type:zzz=",
            "tap:Status: Active", "tap:Closed", "wait:Status: Closed", "tap:Assignee: Any assignee", "tap:Unassigned",
            "wait:Assignee: Unassigned")
        // The sort is kept for the next start.
        assertEquals("Newest", runBlocking { SessionStore(app, apiJson).ticketSort.first() })
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreenShowsTheSelectedTicketBesideTheList() {
        signIn("anna@example.test")
        launch("wait:Select a ticket", "tap:T-1027", "wait:Cannot log in to the portal", "wait:Write a reply")
    }

    @Test
    fun customerSeesCompanyTicketsAndHelp() {
        signIn("anna@example.test")
        launch("wait:T-1027", "tap:Company tickets", "wait:T-1028", "tap:Help", "wait:Tickets help", "tap:Close")
    }

    @Test
    fun themeIsAppliedAndKept() {
        signIn("anna@example.test")
        launch("tap:Anna Novak", "tap:Appearance", "tap:Dark", "tap:Done")
        // Polls the stored theme rather than reading it once after Done.
        until { runBlocking { SessionStore(app, apiJson).theme.first() } == "dark" }
    }

    @Test
    fun addSwitchAndLogOutAccounts() {
        signIn("anna@example.test")
        // Add account opens a second sign-in form. Afterwards the agent's menu offers switching
        // back to the customer.
        launch("tap:Anna Novak", "tap:Add account", "wait:Back", "tap:Agent", "type:E-mail=agent@example.test",
            "type:Password=secret", "tap:Sign in", "wait:Tickets", "tap:Alex Agent", "tap:Switch to customer: Anna Novak",
            "wait:My tickets")
        // The customer session is kept to try its token after sign-out.
        val anna = active()
        steps("tap:Anna Novak", "tap:Sign out", "wait:Tickets")
        // Signing out the active customer leaves the agent active.
        assertEquals("agent@example.test", active().account.email)
        // The server no longer takes the old token.
        val refused = runCatching {
            // getInputStream throws an IOException for an error status, so a refused token shows
            // up as that exception.
            java.net.URL(server.url + "auth/me").openConnection().apply { setRequestProperty("Authorization", "Bearer ${anna.token}") }
                .getInputStream()
        }
        assertEquals(true, refused.exceptionOrNull() is java.io.IOException)
    }

    @Test
    fun customerSwitchesContext() {
        // Signs in with 103 as the last login argument, then switches to Initech, whose id is 104.
        runBlocking { repository().login("portal", "multi@example.test", "secret", null, null, 103) }
        launch("tap:Max Multi", "tap:Switch company", "tap:Initech", "wait:My tickets")
        until { active().account.id == 104 }
    }

    @Test
    fun accountDeletionRequestIsSentAndShown() {
        signIn("anna@example.test")
        // Reopening the dialog must show when deletion was requested instead of the form.
        launch("tap:Anna Novak", "tap:Delete account", "type:Details (optional)=Please remove me", "tap:Request deletion",
            "wait:Your deletion request has been sent.", "tap:OK", "tap:Anna Novak", "tap:Delete account", "wait:Deletion requested on")
        assertNotNull(active().account.deletionRequestedAt)
    }
}
