/*
 * Decoded upload reply; absent JSON fields default to ok true, null data and null message.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransferUploadResponseDto(
    val ok: Boolean = true,
    val data: TransferResultDto? = null,
    val message: String? = null
)
