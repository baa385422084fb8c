/*
 * Holds a serializable tools configuration; missing keys decode to a null version or empty lists.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ToolsConfigDto(
    val version: String? = null,
    val categories: List<ToolCategoryDto> = emptyList(),
    val tools: List<ToolDto> = emptyList()
)
