/*
 * Holds a text input with its loading flag and optional error message.
 */
package com.zendelix.app.ui

data class ParseInputState(
    val text: String = "",
    val loading: Boolean = false,
    val error: String? = null,
)
