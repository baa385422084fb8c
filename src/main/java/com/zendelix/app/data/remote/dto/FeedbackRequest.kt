/*
 * Carries feedback type, content and optional contact as a kotlinx-serializable body; platform
 * defaults to android.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The appVersion property is serialized under the key app_version.
 */
@Serializable
data class FeedbackRequest(
    val type: String,
    val content: String,
    val contact: String? = null,
    val platform: String = "android",
    @SerialName("app_version")
    val appVersion: String? = null
)
