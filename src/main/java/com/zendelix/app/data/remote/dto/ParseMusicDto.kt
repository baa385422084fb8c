package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 解析结果里的背景音乐；各字段均可缺省。 */
@Serializable
data class ParseMusicDto(
    val title: String? = null,
    val author: String? = null,
    val url: String? = null,
    val cover: String? = null,
)
