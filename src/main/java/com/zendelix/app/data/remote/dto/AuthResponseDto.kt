/*
 * Decoded auth reply: a required token plus an optional user, null when absent.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val token: String,
    val user: UserDto? = null,
)
