/*
 * Plain video choice pairing a label with a URL and an optional size.
 */
package com.zendelix.app.domain

data class VideoOption(
    val label: String,
    val url: String,
    val size: Long? = null,
)
