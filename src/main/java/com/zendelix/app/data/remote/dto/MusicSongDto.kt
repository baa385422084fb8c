/*
 * One song entry in search results; decoding requires only id, and any other missing key takes its
 * default.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicSongDto(
    val id: String,
    val source: String? = null,
    val title: String? = null,
    val author: String? = null,
    val cover: String? = null,
    val duration: Int = 0,
    val url: String? = null,
)
