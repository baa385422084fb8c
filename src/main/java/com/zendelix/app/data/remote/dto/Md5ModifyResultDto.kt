package com.zendelix.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 服务端修改 MD5 的结果；缺省 ok 为 true。 */
@Serializable
data class Md5ModifyResultDto(
    val ok: Boolean = true,
    val message: String? = null,
)
