/*
 * Decoded update-check reply; absent fields default to ok true with nulls, and JSON key
 * server_time fills serverTime.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCheckDto(
    val ok: Boolean = true,
    val app: AppReleaseInfoDto? = null,
    val hot: String? = null,
    @SerialName("server_time") val serverTime: String? = null
)
