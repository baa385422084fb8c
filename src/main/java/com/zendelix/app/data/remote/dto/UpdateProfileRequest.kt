package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 修改资料请求体。 */
@Serializable
data class UpdateProfileRequest(
    val username: String,
    val nickname: String? = null,
    val avatar: String? = null,
)
