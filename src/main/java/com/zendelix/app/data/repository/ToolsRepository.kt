/*
 * Loads the tools configuration from the API and maps its category and tool records into a domain
 * ToolsConfig, and reports when a tool is opened.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.domain.ToolsConfig
import com.zendelix.app.domain.toDomain
import kotlinx.serialization.json.Json

class ToolsRepository(private val api: ApiService) {
    /**
     * Parser passed to apiCall; its keys not declared in the models are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetch(): ToolsConfig {
        // Unlike markOpened, any exception from apiCall propagates to the caller.
        val dto = apiCall(json) { api.tools() }
        return ToolsConfig(
            categories = dto.categories.map { it.toDomain() },
            tools = dto.tools.map { it.toDomain() },
        )
    }

    /** Reports the tool as opened; failures are ignored. */
    suspend fun markOpened(toolId: String) {
        runCatching { apiCall(json) { api.toolOpen(toolId) } }
    }
}
