package com.zendelix.app.domain

import kotlinx.serialization.Serializable

/**
 * 一张图集图片:[url] 必有,[liveUrl] 可选。
 */
@Serializable
data class GalleryImage(
    val url: String,
    val liveUrl: String? = null,
)
