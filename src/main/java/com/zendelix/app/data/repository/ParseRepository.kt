/*
 * Keeps a persistent queue of URLs to parse and wraps the server's parse and parse-record calls.
 * enqueue adds pending rows, and the mark methods move a row to parsing, then success or error;
 * retry and resetParsing send rows back to pending. parse returns a Result instead of throwing.
 * reparseForPlayback chains parse and markSuccess so a consumer can refresh a row and get a
 * playable address in one call.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.local.ParseQueueDao
import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.ParseRequest
import com.zendelix.app.domain.ParseData
import com.zendelix.app.domain.toDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import java.util.UUID

/** 解析队列 + 解析/记录 API。 */
class ParseRepository(
    private val api: ApiService,
    private val dao: ParseQueueDao,
) {
    /**
     * Unknown server fields are ignored rather than failing decoding. The same instance also
     * encodes the stored resultJson.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ---- 持久化队列 ----
    val queue: Flow<List<ParseQueueEntity>> = dao.observeAll()

    /** 入队（按 url 去重）；返回实际新增条数。*/
    suspend fun enqueue(urls: List<String>): Int {
        // Each URL is looked up just before its own insert, so a URL repeated in one call is added
        // once; ["a","a","b"] with nothing stored returns 2.
        var added = 0
        urls.forEach { url ->
            if (dao.findByUrl(url) == null) {
                dao.upsert(
                    ParseQueueEntity(
                        id = UUID.randomUUID().toString(),
                        url = url,
                        status = "pending",
                        provider = null,
                        recordId = null,
                        error = null,
                        resultJson = null,
                        createdAt = System.currentTimeMillis(),
                    ),
                )
                added++
            }
        }
        return added
    }

    suspend fun nextPending() = dao.nextPending()

    suspend fun markParsing(id: String) {
        // An unknown id is ignored without error, and clearing error drops any message left by an
        // earlier failure.
        dao.findById(id)?.let {
            dao.update(it.copy(status = "parsing", error = null))
        }
    }

    suspend fun markSuccess(id: String, outcome: ParseOutcome) {
        // createdAt is reset to the success time, replacing the enqueue time.
        val cur = dao.findById(id) ?: return
        dao.update(
            cur.copy(
                status = "success",
                provider = outcome.provider,
                recordId = outcome.recordId,
                resultJson = json.encodeToString(ParseData.serializer(), outcome.data),
                error = null,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun markError(id: String, message: String) {
        val cur = dao.findById(id) ?: return
        // Leaves createdAt and any earlier provider or data untouched.
        dao.update(cur.copy(status = "error", error = message))
    }

    suspend fun retry(id: String) {
        dao.findById(id)?.let {
            // Only status and error change, so provider, recordId and resultJson from an earlier
            // success stay on the row.
            dao.update(it.copy(status = "pending", error = null))
        }
    }

    /** 消费端兜底：立即重新解析一次并写入队列，返回首个可播地址。 */
    suspend fun reparseForPlayback(id: String): String? {
        // Yields null when the row is gone, the parse fails or there are no transfer sources; the
        // row is updated only after a successful parse.
        val cur = dao.findById(id) ?: return null
        return parse(cur.url).getOrNull()?.also { markSuccess(id, it) }
            ?.data?.transferSources()?.firstOrNull()
    }

    suspend fun remove(id: String) = dao.deleteById(id)

    suspend fun clearDone() = dao.clearDone()

    suspend fun clearAll() = dao.clearAll()

    /** 将停在「解析中」的项重置为待定。*/
    suspend fun resetParsing() = dao.resetParsing()

    // ---- 同步解析 / 服务器记录 ----
    suspend fun parse(url: String): Result<ParseOutcome> = runCatching {
        // runCatching turns any exception from the call, and the empty-data error below, into a
        // failed Result.
        val res = apiCall(json) { api.parse(ParseRequest(url)) }
        val data = res.data?.toDomain() ?: error("解析结果为空")
        ParseOutcome(data, res.recordId, res.provider)
    }

    suspend fun records(page: Int, perPage: Int): Result<ParseRecordsPage> = runCatching {
        val r = apiCall(json) { api.parseRecords(page, perPage) }
        // The page number comes from the server response, not from the requested page.
        ParseRecordsPage(r.items.map { it.toDomain() }, r.hasMore, r.page)
    }

    suspend fun deleteRecord(id: Int): Result<Unit> = runCatching { apiCall(json) { api.deleteParseRecord(id) } }
}
