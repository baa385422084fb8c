/*
 * Immutable user value with all fields nullable, plus a derived display name.
 */
package com.zendelix.app.domain

data class User(
    val id: Int?,
    val name: String?,
    val username: String?,
    val email: String?,
    val nickname: String?,
    val avatar: String?
) {
    /**
     * Returns the first non-blank of username, nickname, then name, and null when all three are
     * null or blank.
     */
    val displayName: String?
        get() = username?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: name?.takeIf { it.isNotBlank() }
}
