/*
 * Models app configuration for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null, and telemetry stays off unless
 * enabled.
 */
@Serializable
data class AppConfigDto(
    @SerialName("app_name") val appName: String? = null,
    val announcement: String? = null,
    @SerialName("telemetry_enabled") val telemetryEnabled: Boolean = false,
    val about: AboutConfigDto? = null,
    val home: HomeConfigDto? = null,
    val storage: StorageConfigDto? = null
)
