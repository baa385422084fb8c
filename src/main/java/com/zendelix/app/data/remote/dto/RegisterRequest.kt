package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 注册请求体；nickname 可缺省。 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val username: String,
    val nickname: String? = null,
)
