/*
 * Serializable pair of email and password; both have no defaults, so decoding requires each key.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
