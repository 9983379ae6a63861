package online.evdebex.app.start

import java.net.URL

/**
 * Runs the ticket server replacement (stubs/ticket_server.py) on a free loopback port for one run or test;
 * [args] are its settings, such as the published release.
 */
class StubServer(vararg args: String) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; the stub's stderr goes to this process's output.
     */
    private val process = ProcessBuilder("python3", "stubs/ticket_server.py", "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    /** The API address, for the app's "server" setting. */
    val url: String = process.inputStream.bufferedReader().readLine()?.removePrefix("EVDEBEX_STUB ")
        ?: error("the stub server did not start")

    /** A stub-only page, such as `_stub/outbox`. */
    fun read(path: String): String = URL(url.removeSuffix("api/v1/") + path).readText()

    override fun close() = process.destroy()
}
