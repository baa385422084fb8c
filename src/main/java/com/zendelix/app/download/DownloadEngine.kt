/*
 * Downloads a URL into a file on the IO dispatcher, resuming from the bytes already on disk with
 * an HTTP Range header and retrying failed attempts with capped exponential backoff. download
 * loops over performAttempt. performAttempt chooses to resume, restart or return early from the
 * file length, the optional expected size and the response code, then streams the body while
 * reporting Progress.Update and checks the final length. A 416 reply goes to
 * completeOnRangeNotSatisfiable, which accepts the file only when its length matches a known
 * total. probe and resolveFilename send their own HEAD-first requests, and probe uses a lazily
 * built client copy with a 10-second call timeout.
 */
package com.zendelix.app.download

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 透传文件下载引擎：
 * 单线程直下、HTTP Range 断点续传 + 重试退避。
 * 只负责把 URL 下到目标文件，不做状态持久化。
 */
class DownloadEngine(
    private val client: OkHttpClient,
) {
    /** 单个下载任务的进度回调形态。 */
    sealed interface Progress {
        /**
         * total is null when neither a positive Content-Length nor a positive expectedSize is
         * known.
         */
        data class Update(val received: Long, val total: Long?) : Progress
        data object Completed : Progress
    }

    /**
     * 下载 [url] 到 [targetFile]，已存在的字节会作为续传起点（HTTP Range），
     * 失败按固定次数指数退避重试。下载过程中及完成时通过 [onProgress] 上报进度；
     * 协程取消时中断并向上抛出。
     */
    @Suppress("LongMethod")
    suspend fun download(
        url: String,
        targetFile: File,
        expectedSize: Long? = null,
        onProgress: (Progress) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // There are at most MAX_RETRIES + 1 attempts. Only IOException is retried, so cancellation
        // and other exceptions propagate at once.
        var retryCount = 0
        var lastError: IOException? = null
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                performAttempt(
                    url = url,
                    targetFile = targetFile,
                    expectedSize = expectedSize,
                    onProgress = onProgress,
                )
                // Completed is also sent when performAttempt returned early because the file
                // already had the expected size, or after a 416 was accepted.
                onProgress(Progress.Completed)
                return@withContext
            } catch (error: IOException) {
                lastError = error
                // With MAX_RETRIES = 3, the fourth failure is rethrown to the caller.
                if (retryCount >= MAX_RETRIES) throw lastError
                retryCount += 1
                // The waits are 1000, 2000 and 4000 ms before attempts two to four.
                delay(backoffMillis(retryCount))
            }
        }
    }

    private suspend fun performAttempt(
        url: String,
        targetFile: File,
        expectedSize: Long?,
        onProgress: (Progress) -> Unit,
    ) {
        // The length is read fresh on each attempt, so bytes written by a failed attempt become
        // the resume offset of the next.
        var receivedBytes = if (targetFile.exists()) targetFile.length() else 0L
        if (expectedSize != null && expectedSize > 0L) {
            // The file already holds exactly the expected size, so no request is sent.
            if (receivedBytes == expectedSize) return
            if (receivedBytes > expectedSize) {
                truncate(targetFile)
                receivedBytes = 0L
            }
        }
        val requestBuilder = Request.Builder().url(url).get()
        if (receivedBytes > 0L) {
            requestBuilder.header("Range", "bytes=$receivedBytes-")
        }
        val request = requestBuilder.build()
        client.newCall(request).execute().use { response ->
            if (response.code == HTTP_RANGE_NOT_SATISFIABLE) {
                completeOnRangeNotSatisfiable(targetFile, response, expectedSize)
                return
            }
            // A download resumes only when the server answers a ranged request with 206.
            val isResumeResponse = receivedBytes > 0L && response.code == HTTP_PARTIAL_CONTENT
            // A 200 reply to a Range request carries the whole file, so the local bytes are
            // discarded first.
            if (receivedBytes > 0L && response.code == HTTP_OK) {
                truncate(targetFile)
                receivedBytes = 0L
            }
            if (!response.isSuccessful) {
                throw IOException("下载失败 (HTTP ${response.code})")
            }
            val body = response.body ?: throw IOException("响应为空")
            val declaredLength = body.contentLength()
            val totalBytes = when {
                // For example, 500 bytes on disk and a 206 with Content-Length 1500 give a total
                // of 2000.
                isResumeResponse && declaredLength > 0L -> receivedBytes + declaredLength
                declaredLength > 0L -> declaredLength
                else -> expectedSize
            }
            RandomAccessFile(targetFile, "rw").use { output ->
                if (isResumeResponse) {
                    output.seek(receivedBytes)
                } else {
                    // Any non-resume write starts from an empty file at offset 0.
                    output.setLength(0L)
                    receivedBytes = 0L
                }
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        receivedBytes += read
                        // Progress is reported once per chunk of up to BUFFER_SIZE bytes.
                        onProgress(Progress.Update(receivedBytes, totalBytes))
                    }
                }
            }
            // The resulting IOException is retried by download, and the partial file then serves
            // as the resume offset.
            if (totalBytes != null && totalBytes > 0L && targetFile.length() != totalBytes) {
                throw IOException("下载内容不完整 (${targetFile.length()}/$totalBytes)")
            }
        }
    }

    private fun completeOnRangeNotSatisfiable(
        targetFile: File,
        response: Response,
        expectedSize: Long?,
    ) {
        val contentRangeTotal = parseContentRangeTotal(response.header("Content-Range"))
        // When neither total is known, the method returns without checking, and the existing file
        // is treated as complete.
        val totalBytes = contentRangeTotal ?: expectedSize?.takeIf { it > 0L } ?: return
        val currentSize = targetFile.length()
        if (currentSize != totalBytes) {
            truncate(targetFile)
            // Truncating before the throw makes the retry send no Range header and fetch the file
            // from the start.
            throw IOException("已下载内容与服务器不一致，重新下载 ($currentSize/$totalBytes)")
        }
    }

    private fun truncate(file: File) {
        RandomAccessFile(file, "rw").use { output ->
            output.setLength(0L)
        }
    }

    private fun parseContentRangeTotal(value: String?): Long? {
        if (value == null) return null
        return value.substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }
    }

    // 只保留最后一段文件名，去掉服务端给出的目录部分
    private fun baseFilename(raw: String, fallback: String): String {
        // For example, "dir/sub\\name.bin" becomes "name.bin".
        val base = raw.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "").trim()
        return if (base.isEmpty() || base == "." || base == "..") fallback else base
    }

    /**
     * retry 1 shifts by 0 and gives 1000 ms, retry 4 gives 8000 ms, and larger values are capped
     * at MAX_BACKOFF_MILLIS.
     */
    private fun backoffMillis(retry: Int): Long =
        (BASE_BACKOFF_MILLIS shl (retry - 1)).coerceAtMost(MAX_BACKOFF_MILLIS)

    /**
     * 探测给定 URL 是否仍可访问。
     * 使用带 10 秒调用超时的探测客户端。
     */
    suspend fun probe(url: String): Boolean = withContext(Dispatchers.IO) {
        // 先尝试 HEAD，部分源不支持 -> 退到 GET；都失败返回 false
        val headOk = try {
            // CancellationException is rethrown so the catch-all below does not swallow coroutine
            // cancellation.
            probeClient.newCall(Request.Builder().url(url).head().build()).execute().use { it.isSuccessful }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (headOk) return@withContext true
        try {
            // bytes=0-0 asks for a single byte. A 416 still counts as reachable because the server
            // did answer.
            probeClient.newCall(
                Request.Builder().url(url).header("Range", "bytes=0-0").get().build(),
            ).execute().use { it.isSuccessful || it.code == HTTP_RANGE_NOT_SATISFIABLE }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 通过 HEAD 探测文件名与大小。失败返回 fallback。
     * 大小可能为 null（服务端不给 Content-Length 或 chunked）。
     */
    suspend fun resolveFilename(url: String, fallback: String): Pair<String, Long?> = withContext(Dispatchers.IO) {
        // Any exception thrown inside the block yields the pair of fallback and null.
        runCatching {
            client.newCall(Request.Builder().url(url).head().build()).execute().use { response ->
                if (!response.isSuccessful) return@runCatching fallback to null
                val cd = response.header("Content-Disposition").orEmpty()
                var name = fallback
                // The regex takes the first filename or filename* value, dropping an optional
                // UTF-8'' prefix and quotes. For example, filename*=UTF-8''a%20b.txt becomes "a
                // b.txt".
                Regex("""filename\*?=(?:UTF-8'')?"?([^";]+)"?""").find(cd)?.groupValues?.get(1)?.let {
                    name = baseFilename(URLDecoder.decode(it.trim(), "UTF-8"), fallback)
                }
                // For a HEAD reply this length comes from the Content-Length header, and zero or
                // -1 become null.
                val size = response.body?.contentLength()?.takeIf { it > 0L }
                name to size
            }
        }.getOrDefault(fallback to null)
    }

    companion object {
        /**
         * Each read uses a buffer of 131072 bytes.
         */
        private const val BUFFER_SIZE = 128 * 1024
        private const val MAX_RETRIES = 3
        private const val MAX_BACKOFF_MILLIS = 8_000L
        private const val BASE_BACKOFF_MILLIS = 1_000L

        private const val HTTP_OK = 200
        private const val HTTP_PARTIAL_CONTENT = 206
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416

        /** Builds an OkHttp client tuned for slow mirrors and long media transfers. */
        fun client(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // probe 专用：在下载客户端基础上加 10 秒调用总超时
    private val probeClient: OkHttpClient by lazy {
        // newBuilder keeps the download client's timeouts and shares its connection pool, adding
        // only the 10-second call timeout.
        client.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
    }

}
