/*
 * Drives the ticket detail screen as an agent on ticket T-1001. It covers replies with a file,
 * internal notes, drafts kept across reopening, status, priority, assignee and collaborator
 * changes, a due time under an Arabic locale and opening attachments. open signs in, searches for
 * the error code, taps the ticket in the results and waits for its title. Each test then continues
 * with step strings on that screen.
 */
package online.evdebex.app.ui.detail

import android.content.Intent
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import online.evdebex.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

// Robolectric measures a dialog wider than 320 dp twice a pass, and a text field in it never settles.
@Config(qualifiers = "w320dp-h1400dp")
class TicketDetailTest : AppTest() {
    private fun open(email: String = "agent@example.test") {
        signIn(email)
        launch("type:Search=0x80070005", "tap:T-1001", "wait:Printer offline: error 0x80070005")
    }

    @Test
    fun agentRepliesWithAFileAndWritesAnInternalNote() {
        open()
        attach("notes.txt", "printer log")
        steps("wait:notes.txt", "type:Write a reply=Restarted the spooler", "tap:Send", "wait:Reply sent",
            "wait:Restarted the spooler", "tap:Internal note", "type:Write an internal note=Check the driver", "tap:Send",
            "wait:Note saved", "wait:Check the driver", "tap:Help", "wait:Ticket help")
        // Exactly one notes.txt node after sending, so the file is not shown twice.
        assertEquals(1, compose.onAllNodes(hasText("notes.txt")).fetchSemanticsNodes().size)
    }

    @Test
    fun draftIsKeptWhenTheTicketIsReopened() {
        open()
        // Leaving with Back and reopening must restore both the text and the internal-note mode.
        steps("tap:Internal note", "type:Write an internal note=Half a thought", "tap:Back", "tap:T-1001",
            "wait:Half a thought", "wait:Internal note")
    }

    @Test
    fun agentChangesTheTicket() {
        open()
        // The second Close ticket tap answers a prompt that carries the same label. Take over
        // makes the signed-in agent the assignee again.
        steps("tap:Status: Open", "tap:Waiting for customer", "wait:Status changed", "wait:Status: Waiting for customer",
            "tap:Priority: High", "tap:Low", "type:Reason=Workaround found", "tap:Change priority", "wait:Priority changed",
            "wait:Priority: Low", "tap:Assignee: Alex Agent", "tap:Unassigned", "wait:Assignee changed",
            "wait:Assignee: Unassigned", "tap:Take over", "wait:Assignee: Alex Agent", "tap:Bea Agent", "wait:Collaborators changed",
            "tap:Add collaborator: Add collaborator", "tap:Bea Agent", "tap:Close ticket", "tap:Close ticket", "wait:Ticket closed",
            "wait:Status: Closed")
        // Reads the ticket back from the server, so the collaborator and priority changes are
        // checked as stored, not only as shown.
        val ticket = runBlocking { repository().ticket("T-1001") }
        assertEquals(listOf("Bea Agent") to "low", ticket.collaborators.map { it.name } to ticket.priority)
    }

    @Test
    fun dueTimeIsSentInLatinDigitsWhereTheLocaleWritesOthers() {
        val locale = Locale.getDefault()
        // The ar-EG locale's default digits are not 0 to 9. The saved due time must still be
        // accepted.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            signIn("agent@example.test")
            launch("type:Search=VPN", "tap:T-1002", "tap:14:00", "tap:OK", "wait:Due date saved")
        } finally {
            // Restored in finally, so later tests never run under this locale, even when this one
            // fails.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun attachmentOpensInAViewerOrSaysNoneCan() {
        open()
        steps("tap:error-log.txt")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", viewer.action to viewer.type)
        // The viewer's content URI must give the whole downloaded file, 568 bytes.
        assertEquals(568, app.contentResolver.openInputStream(viewer.data!!)!!.readBytes().size)
        // With checkActivities on, Robolectric makes startActivity throw when nothing resolves the
        // intent, so the second tap must end in the no-app toast.
        shadowOf(app).checkActivities(true)
        steps("tap:error-log.txt")
        until { ShadowToast.getTextOfLatestToast() == "No app on this device can open this file." }
    }
}
