/*
 * Serializable reply carrying only a success flag, which defaults to true, and an optional
 * message.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOkDto(
    val ok: Boolean = true,
    val message: String? = null,
)
