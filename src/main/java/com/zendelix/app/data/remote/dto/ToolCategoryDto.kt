package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 工具分类；缺省字段由 toDomain() 补齐。 */
@Serializable
data class ToolCategoryDto(
    val slug: String? = null,
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
)
