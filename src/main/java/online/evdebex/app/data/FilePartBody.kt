/*
 * A request body that streams a content URI's bytes through the resolver when written, and reports
 * a length read from a shared holder at each call.
 */
package online.evdebex.app.data

import android.content.ContentResolver
import android.net.Uri

import kotlin.jvm.internal.Ref

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

internal class FilePartBody(
    private val type: MediaType,
    // Shared size holder, read each time the length is requested
    private val size: Ref.LongRef,
    private val resolver: ContentResolver,
    private val uri: Uri,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = size.element
    override fun writeTo(sink: BufferedSink) {
        // Writes nothing if the resolver returns no stream.
        resolver.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
    }
}
