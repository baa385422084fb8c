/*
 * Two-field UI state: whether a request is in flight, and an optional message.
 */
package com.zendelix.app.ui

data class ProfileUiState(
    val submitting: Boolean = false,
    val message: String? = null,
)
