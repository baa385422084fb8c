/*
 * Immutable tool entry; every field is non-null, including three Boolean flags and an integer
 * sortOrder.
 */
package com.zendelix.app.domain

data class Tool(
    val id: String,
    val name: String,
    val description: String,
    val icon: String,
    val category: String,
    val enabled: Boolean,
    val offline: Boolean,
    val pinned: Boolean,
    val sortOrder: Int
)
