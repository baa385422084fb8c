/*
 * Holds one app release record decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties that all have defaults, so missing keys still decode.
 */
package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent version_code or file_size decodes as 0, the same as a sent zero.
 */
@Serializable
data class AppReleaseInfoDto(
    @SerialName("version_name") val versionName: String? = null,
    @SerialName("version_code") val versionCode: Int = 0,
    val channel: String? = null,
    val platform: String? = null,
    @SerialName("release_notes") val releaseNotes: String? = null,
    @SerialName("file_size") val fileSize: Long = 0,
    @SerialName("file_sha256") val fileSha256: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val force: Boolean = false,
)
