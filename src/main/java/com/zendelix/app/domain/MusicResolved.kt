package com.zendelix.app.domain

/** A resolved track: its stream `url` and an optional `lyric`. */
data class MusicResolved(
    val url: String,
    val lyric: String?,
)
