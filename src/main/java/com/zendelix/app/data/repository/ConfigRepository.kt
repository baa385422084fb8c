/*
 * Loads remote app settings and a random sentence through ApiService, returning each as a Result
 * that carries any thrown error.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.AppConfigDto
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * App 远程配置仓库。
 * 封装 ApiService，统一 Result 错误出口。
 */
class ConfigRepository(
    private val api: ApiService,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** 拉取应用配置；后端未返回时返回默认值。 */
    suspend fun load(): Result<AppConfigDto> = runCatching {
        apiCall(json) { api.config() }.config ?: AppConfigDto()
    }

    /** 拉取随机句子；句子为空时以 IOException 失败。 */
    suspend fun randomSentence(): Result<String> = runCatching {
        val envelope = apiCall(json) { api.sentence() }
        // Missing or blank text counts as no sentence, so a reply of only spaces also fails with
        // IOException.
        envelope.text?.takeIf { it.isNotBlank() }
            ?: throw IOException("暂无句子")
    }
}
