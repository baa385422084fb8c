package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 遥测事件批量上报请求体。 */
@Serializable
data class TelemetryBatchRequest(
    @SerialName("device_uuid") val deviceUuid: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    val events: List<TelemetryEventDto> = emptyList(),
)
