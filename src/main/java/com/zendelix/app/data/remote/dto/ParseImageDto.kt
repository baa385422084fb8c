package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 解析结果：url 与封面地址，两者均可缺省。
 */
@Serializable
data class ParseImageDto(
    val url: String? = null,
    val cover: String? = null
)
