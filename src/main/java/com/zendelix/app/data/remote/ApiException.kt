/*
 * Error carrying a display message, an optional HTTP status (0 when none) and the raw error body.
 */
package com.zendelix.app.data.remote

class ApiException(
    override val message: String,
    val status: Int = 0,
    val payload: String? = null,
) : Exception(message)
