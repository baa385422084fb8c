/*
 * Decoded music search response; every field has a default, so keys absent from the body still
 * decode.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicSearchDto(
    val ok: Boolean = true,
    val items: List<MusicSongDto> = emptyList(),
    val message: String? = null,
)
