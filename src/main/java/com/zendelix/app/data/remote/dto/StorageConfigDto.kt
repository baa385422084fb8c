package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 存储配置。 */
@Serializable
data class StorageConfigDto(
    val enabled: Boolean = true,
    @SerialName("material_upload") val materialUpload: Boolean = true,
    @SerialName("material_download") val materialDownload: Boolean = true,
    @SerialName("upload_review") val uploadReview: Boolean = false,
    @SerialName("upload_max_mb") val uploadMaxMb: Int = 2048,
)
