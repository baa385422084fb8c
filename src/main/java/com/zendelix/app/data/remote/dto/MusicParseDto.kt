/*
 * Serializable parse result where missing fields decode as ok true, no item and no message.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicParseDto(
    val ok: Boolean = true,
    val item: MusicSongDto? = null,
    val message: String? = null,
)
