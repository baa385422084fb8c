package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 连通性检查响应体。 */
@Serializable
data class PingDto(
    val ok: Boolean = true,
)
