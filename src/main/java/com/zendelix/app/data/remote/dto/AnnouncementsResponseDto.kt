package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 公告列表响应体；缺省时为空列表。 */
@Serializable
data class AnnouncementsResponseDto(
    val announcements: List<AnnouncementDto> = emptyList(),
)
