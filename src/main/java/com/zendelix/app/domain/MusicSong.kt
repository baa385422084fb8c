/*
 * Immutable song record compared by all seven fields; source, cover and url may be null.
 */
package com.zendelix.app.domain

data class MusicSong(
    val id: String,
    val source: String?,
    val title: String,
    val author: String,
    val cover: String?,
    val duration: Int,
    val url: String?
)
