/*
 * Decoding a config reply with missing fields gives ok as true and config as null.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResponseDto(
    val ok: Boolean = true,
    val config: AppConfigDto? = null
)
