/*
 * Streams an update response body into a file in 64 KiB chunks, hashing each chunk into the given
 * digest and reporting progress.
 */
package online.evdebex.app.data

import java.io.File
import java.security.MessageDigest

import okhttp3.ResponseBody

internal fun copyDownloadUpdate(
    body: ResponseBody,
    release: AppRelease,
    file: File,
    digest: MessageDigest,
    onProgress: (Float) -> Unit,
) {
    // A body length of zero or unknown (-1) falls back to the release size.
    val reportedSize = body.contentLength().takeIf { it > 0L } ?: release.size
    var copiedSize = 0L
    body.byteStream().use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                copiedSize += read
                // Skipped when no size is known; 32768 of 65536 bytes gives 0.5, and overruns
                // clamp to 1.
                if (reportedSize > 0) onProgress((copiedSize.toFloat() / reportedSize).coerceIn(0f, 1f))
            }
        }
    }
}
