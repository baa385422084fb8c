/*
 * Shortened-link result: SerialName maps the snake_case JSON keys, and absent keys decode as null
 * and false.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShortenDataDto(
    @SerialName("short_url") val shortUrl: String? = null,
    @SerialName("qrcode_enabled") val qrcodeEnabled: Boolean = false,
)
