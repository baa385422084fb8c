package com.zendelix.app.data.remote

import kotlinx.serialization.Serializable

/** 服务端错误响应体，字段均可缺省。 */
@Serializable
internal data class ErrorBody(
    val message: String? = null,
    val ok: Boolean? = null,
)
