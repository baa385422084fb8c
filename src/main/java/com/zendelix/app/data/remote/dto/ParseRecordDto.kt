/*
 * Describes one parse record decoded with kotlinx.serialization, where four snake_case JSON keys
 * map to camelCase properties through SerialName.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without id, while any other missing key leaves its
 * property null.
 */
@Serializable
data class ParseRecordDto(
    val id: Int,
    val platform: String? = null,
    val source: String? = null,
    val cover: String? = null,
    val title: String? = null,
    val author: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    val duration: Long? = null,
    val size: Long? = null,
    @SerialName("parse_count") val parseCount: Int? = null,
    @SerialName("last_parsed_at") val lastParsedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
