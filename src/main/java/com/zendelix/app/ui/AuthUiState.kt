package com.zendelix.app.ui

/** State of the login screen; each AuthViewModel step replaces it whole. */
data class AuthUiState(
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null,
)
