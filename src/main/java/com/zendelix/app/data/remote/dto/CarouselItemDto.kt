/*
 * Carousel entry decoded from JSON; every field has a default, so absent keys still decode.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CarouselItemDto(
    val id: String = "",
    val type: String = "image",
    val title: String = "",
    val subtitle: String = "",
    val image: String = "",
    @SerialName("tool_id") val toolId: String = "",
    val link: String = "",
)
