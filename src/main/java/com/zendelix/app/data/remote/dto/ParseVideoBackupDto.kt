package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 备用视频线路；各字段均可缺省。 */
@Serializable
data class ParseVideoBackupDto(
    val label: String? = null,
    val quality: String? = null,
    val url: String? = null,
    val size: Long? = null,
    @SerialName("size_label") val sizeLabel: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val format: String? = null,
    val codec: String? = null,
)
