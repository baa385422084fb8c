package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 用户信息；各字段均可缺省。 */
@Serializable
data class UserDto(
    val id: Int? = null,
    val name: String? = null,
    val username: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
)
