/*
 * Carries decoded JSON settings for sentences and a carousel; each field has a default, so a
 * missing key falls back to it instead of failing decoding.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeConfigDto(
    @SerialName("sentence_enabled") val sentenceEnabled: Boolean = true,
    @SerialName("sentence_source") val sentenceSource: String = "local",
    val sentences: List<String> = emptyList(),
    @SerialName("api_url") val apiUrl: String? = null,
    val carousel: List<CarouselItemDto> = emptyList()
)
