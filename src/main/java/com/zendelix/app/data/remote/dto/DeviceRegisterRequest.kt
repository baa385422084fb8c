package com.zendelix.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 设备注册请求体。 */
@Serializable
data class DeviceRegisterRequest(
    @SerialName("device_uuid") val deviceUuid: String,
    val platform: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("version_code") val versionCode: Int,
    val channel: String,
)
