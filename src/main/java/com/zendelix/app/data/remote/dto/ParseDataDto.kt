/*
 * Describes a parsed media payload for kotlinx.serialization; every property has a default, so
 * keys absent from the JSON decode as null or an empty list.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The snake_case keys play_url, video_backup and live_photos map through SerialName, while images
 * and livePhotos stay untyped JsonElement values whose shape each reader must check itself.
 */
@Serializable
data class ParseDataDto(
    val title: String? = null,
    val desc: String? = null,
    val author: String? = null,
    val cover: String? = null,
    val platform: String? = null,
    val type: String? = null,
    @SerialName("play_url") val playUrl: String? = null,
    @SerialName("video_backup") val videoBackup: List<ParseVideoBackupDto> = emptyList(),
    val images: List<JsonElement> = emptyList(),
    @SerialName("live_photos") val livePhotos: List<JsonElement> = emptyList(),
    val music: ParseMusicDto? = null,
    val duration: Long? = null,
    val size: Long? = null,
)
