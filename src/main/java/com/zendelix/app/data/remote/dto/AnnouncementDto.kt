package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 一条公告；只有 id 必填。 */
@Serializable
data class AnnouncementDto(
    val id: Int,
    val title: String? = null,
    val content: String? = null,
    val level: String? = null,
)
