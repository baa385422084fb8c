package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 音乐解析结果 / Music resolve result
 * @param ok 是否解析成功 / Whether resolve succeeded
 * @param url 音频 URL / Audio URL
 * @param lyric 歌词文本 / Lyrics text
 * @param message 提示信息 / Status message
 */
@Serializable
data class MusicResolveDto(
    val ok: Boolean = true,
    val url: String? = null,
    val lyric: String? = null,
    val message: String? = null,
)
