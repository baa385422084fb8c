/*
 * Loads the announcement list from the API and converts each entry into a domain Announcement.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.domain.Announcement
import com.zendelix.app.domain.toDomain
import kotlinx.serialization.json.Json

class AnnouncementRepository(private val api: ApiService) {
    private val json = Json { ignoreUnknownKeys = true }
    suspend fun list(): Result<List<Announcement>> = runCatching {
        // Any exception from the call or the mapping becomes a failed Result through runCatching.
        apiCall(json) { api.announcements() }.announcements.map { it.toDomain() }
    }
}
