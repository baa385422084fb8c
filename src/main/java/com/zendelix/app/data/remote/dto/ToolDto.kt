/*
 * Holds one tool entry decoded with kotlinx.serialization; only id is required, and each other
 * field takes its default when the key is absent.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key decodes as enabled true, pinned and offline false, and sort_order 0; the JSON key
 * sort_order fills sortOrder.
 */
@Serializable
data class ToolDto(
    val id: String,
    val name: String? = null,
    val category: String? = null,
    val icon: String? = null,
    val description: String? = null,
    val keywords: List<String> = emptyList(),
    val version: String? = null,
    val enabled: Boolean = true,
    val pinned: Boolean = false,
    val offline: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0
)
