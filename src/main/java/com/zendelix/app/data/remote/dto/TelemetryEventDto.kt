package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 一条遥测事件。 */
@Serializable
data class TelemetryEventDto(
    val name: String,
    val payload: JsonObject? = null,
)
