package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 远程音乐源列表响应。
 */
@Serializable
data class MusicSourcesDto(
    val ok: Boolean = true,
    val enabled: Boolean = true,
    val items: List<MusicSourceDto> = emptyList()
)
