/*
 * Streams a local file as an OkHttp request body in chunks of up to 8 KiB, calling onProgress
 * after each chunk with the cumulative bytes written and the file length.
 */
package com.zendelix.app.data.remote

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * 将本地文件包装为可上报写入进度的 [RequestBody]。
 */
class ProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType,
    private val onProgress: (read: Long, total: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType = mediaType
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        // This counter is local, so if OkHttp writes the body again, progress restarts from zero.
        var uploaded = 0L
        val buffer = Buffer()
        file.source().use { source ->
            while (true) {
                val r = source.read(buffer, 8 * 1024L)
                if (r == -1L) break
                // Moves the bytes out of buffer, which leaves it empty for the next read.
                sink.write(buffer, r)
                uploaded += r
                onProgress(uploaded, total)
            }
        }
    }
}
