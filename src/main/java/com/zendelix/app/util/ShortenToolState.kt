/*
 * UI state for shortening a link: loading flag, short URL or error.
 */
package com.zendelix.app.util

data class ShortenToolState(
    val loading: Boolean = false,
    val shortUrl: String? = null,
    val error: String? = null,
)
