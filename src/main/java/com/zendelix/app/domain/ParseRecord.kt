/*
 * Holds one immutable record; all fields except id are nullable and may be absent.
 */
package com.zendelix.app.domain

data class ParseRecord(
    val id: Int,
    val platform: String?,
    val cover: String?,
    val title: String?,
    val author: String?,
    val videoUrl: String?,
    val duration: Long?,
    val createdAt: String?
)
