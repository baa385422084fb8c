/*
 * Serializable pair of the current and new passwords; only the current one gets a snake_case JSON
 * key, current_password.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    @SerialName("current_password") val currentPassword: String,
    val password: String,
)
