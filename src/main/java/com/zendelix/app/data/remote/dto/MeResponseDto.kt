/*
 * Serializable wrapper for a user payload; a missing user field decodes as null.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MeResponseDto(
    val user: UserDto? = null,
)
