package online.evdebex.app.data

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

/**
 * Streams [body] to [file] and returns the number of bytes written. Both streams are closed when
 * done. Blocking — call it off the main thread.
 */
fun downloadToFile(body: ResponseBody, file: File): Long =
    body.byteStream().use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
