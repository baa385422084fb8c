/*
 * Serializable sentence payload whose fields all have defaults, so missing JSON keys still decode.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SentenceDto(
    val ok: Boolean = true,
    val text: String? = null,
    val source: String? = null,
)
