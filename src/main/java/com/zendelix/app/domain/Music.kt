package com.zendelix.app.domain

import kotlinx.serialization.Serializable

/**
 * Background music of a parsed post. Any field may be null.
 */
@Serializable
data class Music(
    val title: String?,
    val author: String?,
    val url: String?,
    val cover: String?,
)
