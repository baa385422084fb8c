package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 音频解析请求 / Music resolve request
 * @param id 曲目ID / Track ID
 * @param source 音源 / Source
 * @param quality 音质 / Quality
 */
@Serializable
data class MusicResolveRequest(
    val id: String,
    val source: String? = null,
    val quality: String? = null,
)
