/*
 * Holds one announcement; only content and level may be null.
 */
package com.zendelix.app.domain

data class Announcement(
    val id: Int,
    val title: String,
    val content: String?,
    val level: String?,
)
