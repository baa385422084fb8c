/*
 * Models a parse reply for kotlinx.serialization, where any absent field takes its default value.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply that omits "ok" decodes as successful, and JSON "record_id" maps to recordId.
 */
@Serializable
data class ParseResponseDto(
    val ok: Boolean = true,
    val provider: String? = null,
    @SerialName("record_id") val recordId: Int? = null,
    val data: ParseDataDto? = null
)
