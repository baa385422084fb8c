/*
 * Runs a suspending call and rethrows failures, except cancellation, as ApiException: HTTP errors
 * keep their status and raw body and use the body's JSON message when present, while I/O errors
 * get a fixed network message.
 */
package com.zendelix.app.data.remote

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 统一把网络/业务错误转成 [ApiException]。
 * 错误响应体能解析为 JSON 时，取其中的 message 作为提示。
 */
suspend fun <T> apiCall(json: Json, block: suspend () -> T): T {
    return try {
        block()
    } catch (e: HttpException) {
        // If reading the error body fails, payload is null and the status-code message is used.
        val payload = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
        val msg = payload
            ?.let {
                try {
                    // Throws for non-JSON bodies, so a 502 HTML page, for example, yields
                    // 请求失败（502）.
                    json.parseToJsonElement(it)
                    runCatching { json.decodeFromString<ErrorBody>(it).message }.getOrNull()
                } catch (_: Exception) {
                    null
                }
            }
            ?: "请求失败（${e.code()}）"
        throw ApiException(msg, status = e.code(), payload = payload)
    } catch (e: IOException) {
        throw ApiException("网络连接失败，请检查网络后重试")
    } catch (e: CancellationException) {
        // Cancellation must reach the coroutine machinery unchanged.
        throw e
    } catch (e: ApiException) {
        // Rethrown as is so the generic catch below does not wrap it a second time.
        throw e
    } catch (e: Exception) {
        throw ApiException(e.message ?: "未知错误")
    }
}
