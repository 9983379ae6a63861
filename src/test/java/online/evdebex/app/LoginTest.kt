/*
 * Drives the sign-in screen against the stub server and checks what the app keeps afterwards. Most
 * UI tests start with signIn, which launches the app, picks the Customer or Agent tab and submits
 * the form. They then pass step strings that wait for, tap or type into on-screen text.
 * storedAccount reads the session back from the repository's state flow, so assertions see what
 * was persisted rather than what is on screen. The last test calls HelpdeskRepository.login
 * directly to check how HTTP and socket failures become ApiException.
 */
package online.evdebex.app

import androidx.compose.ui.test.hasText
import java.net.ServerSocket
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.SessionState
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson
import online.evdebex.app.data.sessionKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * The tab is tapped before typing, so the agent flag decides which kind of account the form
     * signs in. The password defaults to the one every successful test uses.
     */
    private fun signIn(email: String, agent: Boolean = false, password: String = "secret") = launch(
        "wait:Sign in", if (agent) "tap:Agent" else "tap:Customer",
        "type:E-mail=$email", "type:Password=$password", "tap:Sign in",
    )

    /** The session the app stores, as a restarted app reads it. */
    private fun storedAccount() = runBlocking {
        (repository().state.first { it != SessionState.Loading } as SessionState.SignedIn).session.account
    }

    /** The current code of the stub's authenticator secret JBSWY3DPEHPK3PXP (RFC 6238). */
    private fun totp(): String {
        // Raw key bytes for the HMAC. A code verifies only while these match the stub's
        // authenticator secret.
        val key = "Hello!".toByteArray() + byteArrayOf(0xde.toByte(), 0xad.toByte(), 0xbe.toByte(), 0xef.toByte())
        // The counter is the number of whole 30-second steps since the epoch, written as an 8-byte
        // big-endian long. For example, at 95 000 ms it is 3.
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // Dynamic truncation: HMAC-SHA1 gives 20 bytes, and the low 4 bits of the last byte pick
        // an offset from 0 to 15. The 4 bytes from there are read big-endian with the sign bit
        // cleared, so offset 15 still ends at byte 18. The value modulo one million is
        // zero-padded, so 1234 becomes 001234.
        return "%06d".format((ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    @Test
    fun customerSignsInAndStaysSignedIn() {
        signIn("anna@example.test")
        // Waiting for the list ensures sign-in has finished before storedAccount reads the store.
        // An earlier read could meet a signed-out state and fail the cast.
        steps("wait:My tickets", "wait:T-1027")
        assertEquals("anna@example.test", storedAccount().email)
    }

    @Test
    fun agentSignsIn() {
        signIn("agent@example.test", agent = true)
        steps("wait:Tickets")
        assertTrue(storedAccount().isAgent)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndABlankFieldSendsNothing() {
        signIn("anna@example.test", password = "wrong")
        // Typing an empty value blanks the password field before the next submit.
        steps("wait:These credentials do not match our records.", "type:Password=")
        // Sent, it would fail for the network; not sent, the previous message stays.
        server.close()
        steps("tap:Sign in")
        // The pause gives a request, if one went out, time to fail against the closed server
        // before the old message is checked again.
        Thread.sleep(500)
        steps("wait:These credentials do not match our records.")
        assertEquals(0, compose.onAllNodes(hasText("Cannot reach the server. Check your connection.")).fetchSemanticsNodes().size)
    }

    @Test
    fun customerWithTwoCompaniesChoosesOne() {
        signIn("multi@example.test")
        // After Back, Sign in is tapped without retyping, so the form must still hold its values.
        // Initech must then be the contact with id 104.
        steps("wait:Choose company", "tap:Back", "wait:Password", "tap:Sign in", "tap:Initech", "wait:My tickets")
        assertEquals(104, storedAccount().id)
    }

    @Test
    fun twoFactorByAppWithCodeOrRecoveryCode() {
        signIn("totp@example.test")
        // A wrong recovery code must leave the two-factor screen up before the right one gets
        // through.
        steps("wait:Two-factor sign-in", "tap:Back", "tap:Sign in", "tap:Use a recovery code", "type:Recovery code=WRONG",
            "tap:Verify", "wait:Two-factor sign-in", "type:Recovery code=RECOV-0001", "tap:Verify", "wait:My tickets")
        compose.waitForIdle()
        // The activity is closed and this login's session is removed, so the next launch opens the
        // sign-in screen again.
        scenario.close()
        runBlocking { SessionStore(app, apiJson).remove(sessionKey(storedAccount())) }
        // Unlike signIn, no tab is tapped, so this relies on the form's default tab. The code is
        // computed just before Verify.
        launch("wait:Sign in", "type:E-mail=totp@example.test", "type:Password=secret", "tap:Sign in",
            "wait:Enter the code from your authenticator app.", "type:Code=${totp()}", "tap:Verify", "wait:My tickets")
    }

    @Test
    fun twoFactorByEmail() {
        signIn("mail@example.test")
        steps("wait:We sent a code to your e-mail. Enter it here.")
        // Takes the last six-digit code in the outbox text, so a code from an earlier mail is not
        // used.
        val code = Regex("\"code\": \"(\\d{6})\"").findAll(server.read("_stub/outbox")).last().groupValues[1]
        steps("type:Code=$code", "tap:Verify", "wait:My tickets")
    }

    @Test
    fun agentWithoutServiceSeesTheSetupHint() {
        signIn("setup@example.test", agent = true)
        steps("wait:Your agent account is not set up yet. Ask an administrator to assign you to a service, then sign in again.")
    }

    @Test
    fun unreachableServerShowsTheNetworkText() {
        launch("wait:Sign in")
        // The stub is closed after launch but before submitting, so the login fails at the socket
        // and the screen shows its network text.
        server.close()
        steps("type:E-mail=anna@example.test", "type:Password=secret", "tap:Sign in", "wait:Cannot reach the server. Check your connection.")
    }

    @Test
    fun helpOpensAndCloses() {
        launch("tap:Help", "wait:Sign-in help", "tap:Close")
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Sign-in help")).fetchSemanticsNodes().size)
    }

    @Test
    fun httpAndNetworkFailuresBecomeApiExceptions() = runBlocking {
        val store = SessionStore(app, apiJson)
        val repository = HelpdeskRepository(app, store, apiJson, "test")
        // Points the store at the URL, tries a wrong password and returns the thrown ApiException.
        // The cast fails the test if login returns normally or throws another type.
        suspend fun failure(url: String) = runCatching {
            store.setServerUrl(url)
            repository.login("portal", "anna@example.test", "wrong", null, null, null)
        }.exceptionOrNull() as ApiException
        with(failure(server.url)) { assertEquals(422 to "These credentials do not match our records.", status to error.message) }
        // A body that is no ApiError gives an empty one.
        val socket = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // Answers exactly one connection with a 500 and a four-byte plain-text body, then closes
        // it.
        thread { socket.accept().use { it.getOutputStream().write("HTTP/1.1 500 Oops\r\nContent-Length: 4\r\n\r\noops".toByteArray()) } }
        with(failure("http://127.0.0.1:${socket.localPort}/")) { assertEquals(500 to "", status to error.message) }
        socket.close()
        // Once the socket is closed nothing listens on that port. The call therefore fails before
        // any HTTP status: status stays 0, it is flagged as a network failure and the cause is
        // kept.
        with(failure("http://127.0.0.1:${socket.localPort}/")) { assertEquals(0, status); assertTrue(isNetwork && cause != null) }
    }
}
