package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 关于页配置。所有字段均可缺省；仅 appName 的序列化名为 snake_case（app_name）。
 */
@Serializable
data class AboutConfigDto(
    @SerialName("app_name")
    val appName: String? = null,
    val tagline: String? = null,
    val description: String? = null,
    val group: String? = null,
    val email: String? = null,
    val website: String? = null,
    val copyright: String? = null,
    val icp: String? = null
)
