package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 一个远程音乐源条目。 */
@Serializable
data class MusicSourceDto(
    val source: String,
    val name: String? = null
)
