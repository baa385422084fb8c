/*
 * Immutable category entry identified by slug, with a non-null integer sortOrder.
 */
package com.zendelix.app.domain

data class ToolCategory(
    val slug: String,
    val name: String,
    val description: String,
    val icon: String,
    val sortOrder: Int
)
