package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 解析请求体：分享链接或包含链接的文本。 */
@Serializable
data class ParseRequest(
    val url: String,
)
