/*
 * Single-field request body: url has no default, so it must be supplied when the class is built or
 * decoded.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShortenRequest(
    val url: String,
)
