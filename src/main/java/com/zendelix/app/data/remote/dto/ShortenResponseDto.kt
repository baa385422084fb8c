/*
 * Serializable shorten reply; when a JSON field is absent, it decodes to ok true, null data or
 * null message.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShortenResponseDto(
    val ok: Boolean = true,
    val data: ShortenDataDto? = null,
    val message: String? = null,
)
