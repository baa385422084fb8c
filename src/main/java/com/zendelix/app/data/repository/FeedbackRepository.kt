/*
 * Sends one feedback request per submit call and reports only success or the thrown error.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.FeedbackRequest
import kotlinx.serialization.json.Json

/**
 * 问题反馈仓库（source 固定为 android）。
 */
class FeedbackRepository(private val api: ApiService) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun submit(type: String, content: String, contact: String?, appVersion: String): Result<Unit> =
        runCatching {
            apiCall(json) {
                api.feedback(FeedbackRequest(type, content, contact, "android", appVersion))
            }
            // The response body is discarded, so success only means apiCall returned without
            // throwing.
            Unit
        }
}
