package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一页解析记录。 */
@Serializable
data class ParseRecordListDto(
    val items: List<ParseRecordDto> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
    val page: Int = 1,
)
