/*
 * Carries a serialized record of a stored file's location, size, links, QR flag and expiry as
 * plain immutable values.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null, zero or false; the snake_case keys
 * map through SerialName.
 */
@Serializable
data class TransferResultDto(
    val driver: String? = null,
    val path: String? = null,
    val name: String? = null,
    val size: Long = 0L,
    val url: String? = null,
    @SerialName("short_url") val shortUrl: String? = null,
    @SerialName("share_url") val shareUrl: String? = null,
    @SerialName("qrcode_enabled") val qrcodeEnabled: Boolean = false,
    @SerialName("expires_in") val expiresIn: Long = 0L,
)
