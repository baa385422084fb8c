/*
 * Wraps three transfer endpoints of ApiService in suspend calls that return Result, so that any
 * exception, including those raised by error(), becomes a failure. Each call decodes its response
 * through apiCall with a lenient Json instance. When a response is not ok, the failure carries the
 * server message or a fixed fallback text. Files are sent as multipart form data.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.ProgressRequestBody
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.Md5ModifyResultDto
import com.zendelix.app.data.remote.dto.ShortenRequest
import com.zendelix.app.data.remote.dto.TransferResultDto
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 中转相关的三路 API:[upload]([ApiService.transferUpload])/
 * [modifyMd5]([ApiService.md5Modify])/[shorten]([ApiService.transferShorten])。
 */
class TransferRepository(private val api: ApiService) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun upload(file: File, onProgress: (Float) -> Unit = {}): Result<TransferResultDto> =
        runCatching {
            // Progress is written/total clamped to 0..1, so 512 of 2048 bytes reports 0.25. It is
            // skipped when total is not positive, which avoids dividing by zero.
            val body = ProgressRequestBody(file, "application/octet-stream".toMediaType()) { written, total ->
                if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 1f))
            }
            val part = MultipartBody.Part.createFormData("file", file.name, body)
            val dto = apiCall(json) { api.transferUpload(part) }
            // Success needs both ok and non-null data, so the dto.data returned below is never
            // null.
            if (!dto.ok || dto.data == null) error(dto.message ?: "上传失败")
            dto.data
        }

    /**
     * 上传文件修改 MD5。prefix 为 null 时不发送该字段;random 以 "1"/"0" 发送,
     * maxAttempts 以文本发送。
     */
    suspend fun modifyMd5(
        file: File,
        prefix: String?,
        random: Boolean,
        maxAttempts: Int,
    ): Result<Md5ModifyResultDto> = runCatching {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("application/octet-stream".toMediaType()),
        )
        val prefixBody = prefix?.toRequestBody("text/plain".toMediaType())
        val randomBody = (if (random) "1" else "0").toRequestBody("text/plain".toMediaType())
        val attemptsBody = maxAttempts.toString().toRequestBody("text/plain".toMediaType())
        val dto = apiCall(json) { api.md5Modify(part, prefixBody, randomBody, attemptsBody) }
        // Unlike upload, only ok is checked here, and the whole dto is returned even if its data
        // is absent.
        if (!dto.ok) error(dto.message ?: "修改失败")
        dto
    }

    /** 把 URL 生成短链,返回 shortUrl。 */
    suspend fun shorten(url: String): Result<String> = runCatching {
        val dto = apiCall(json) { api.transferShorten(ShortenRequest(url.trim())) }
        val short = dto.data?.shortUrl
        // An ok response with a missing or blank shortUrl still counts as a failure.
        if (!dto.ok || short.isNullOrBlank()) error(dto.message ?: "生成短链失败")
        short
    }
}
