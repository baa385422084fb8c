/*
 * Calls the update-check endpoint with fixed platform and channel strings plus the given
 * versionCode, returning the response's nullable app field inside Result.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.AppReleaseInfoDto
import kotlinx.serialization.json.Json

class UpdateRepository(private val api: ApiService) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(versionCode: Int): Result<AppReleaseInfoDto?> = runCatching {
        apiCall(json) { api.updateCheck("android", "test", versionCode) }.app
    }
}
