/*
 * Runs the login, registration, password-reset and logout actions by passing input to the
 * container's auth repository and publishing progress as AuthUiState. Each action first checks its
 * input on the calling thread, then sets a loading state and replaces it with either success or an
 * error text from readable(). The user flow mirrors the repository's current user. The UI calls
 * consumeError after handling an error or success so that they are not shown again.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zendelix.app.data.remote.ApiException
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.User

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Eagerly starts collecting at construction, so the value stays current even with no
     * collectors; it is null until the repository emits.
     */
    val user: StateFlow<User?> = container.authRepository.userFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, null
    )

    private val _state = MutableStateFlow(AuthUiState())
    val state = _state.asStateFlow()

    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _state.value = AuthUiState(errorMessage = "请输入邮箱和密码")
            return
        }
        viewModelScope.launch {
            // Every assignment replaces the whole state, so any earlier error or success flag is
            // dropped here.
            _state.value = AuthUiState(isLoading = true)
            runCatching { container.authRepository.login(email.trim(), password) }
                .onSuccess { _state.value = AuthUiState(isSuccess = true) }
                .onFailure { _state.value = AuthUiState(errorMessage = it.readable()) }
        }
    }

    fun register(email: String, password: String, username: String, nickname: String = "") {
        if (email.isBlank() || password.isBlank()) {
            _state.value = AuthUiState(errorMessage = "请输入邮箱和密码")
            return
        }
        if (username.isBlank()) {
            _state.value = AuthUiState(errorMessage = "请输入用户名")
            return
        }
        // This runs only after the blank checks pass, so a short password with an empty username
        // reports the username first; login has no length check.
        if (password.length < 6) {
            _state.value = AuthUiState(errorMessage = "密码至少 6 位")
            return
        }
        viewModelScope.launch {
            _state.value = AuthUiState(isLoading = true)
            runCatching {
                container.authRepository.register(
                    email.trim(),
                    password,
                    username.trim(),
                    nickname.trim().ifEmpty { null },
                )
            }.onSuccess {
                _state.value = AuthUiState(isSuccess = true)
            }.onFailure {
                _state.value = AuthUiState(errorMessage = it.readable())
            }
        }
    }

    fun forgotPassword(email: String, onDone: (String) -> Unit) {
        if (email.isBlank()) {
            _state.value = AuthUiState(errorMessage = "请输入邮箱")
            return
        }
        viewModelScope.launch {
            _state.value = AuthUiState(isLoading = true)
            runCatching { container.authRepository.forgotPassword(email.trim()) }
                .onSuccess {
                    // Success resets to the default state without setting isSuccess; the message
                    // reaches the caller through onDone instead.
                    _state.value = AuthUiState()
                    onDone("如果该邮箱已注册，我们已发送重置邮件")
                }
                .onFailure { _state.value = AuthUiState(errorMessage = it.readable()) }
        }
    }

    fun logout() {
        // Leaves _state unchanged, including on failure.
        viewModelScope.launch { container.authRepository.logout() }
    }

    fun consumeError() {
        // copy keeps isLoading as it is.
        _state.value = _state.value.copy(errorMessage = null, isSuccess = false)
    }
}

/**
 * A throwable other than ApiException falls back to a fixed message when its message is null.
 */
fun Throwable.readable(): String = when (this) {
    is ApiException -> message
    else -> message ?: "操作失败，请稍后重试"
}
