/*
 * Serializable parse request body carrying required text and an optional quality that defaults to
 * null.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicParseRequest(
    val text: String,
    val quality: String? = null,
)
