/*
 * Backs a profile screen with two flows: the current user and a single ProfileUiState. The user
 * flow starts at null and then mirrors authRepository.userFlow. Each action first checks its input
 * on the caller's thread and, if it fails, sets only a message and returns without launching.
 * Otherwise it launches a coroutine that sets submitting, awaits the repository, then replaces the
 * whole state with a success or error message. Replacing the state also clears submitting. The UI
 * then calls consumeMessage once it has shown the message.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the ViewModel is built and keeps collecting until
     * viewModelScope is cancelled.
     */
    val user: StateFlow<User?> = container.authRepository.userFlow.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun refresh() {
        // Failures are caught and dropped, so a failed refresh leaves state unchanged and shows no
        // message.
        viewModelScope.launch { runCatching { container.authRepository.fetchMe() } }
    }

    fun changePassword(current: String, newPassword: String) {
        if (current.isBlank() || newPassword.isBlank()) {
            _state.value = ProfileUiState(message = "请填写完整")
            return
        }
        // Runs only after the blank check. length counts UTF-16 chars, so "12345" is rejected and
        // "123456" passes.
        if (newPassword.length < 6) {
            _state.value = ProfileUiState(message = "新密码至少 6 位")
            return
        }
        viewModelScope.launch {
            _state.value = ProfileUiState(submitting = true)
            // The state stays at submitting = true until this call returns or throws.
            runCatching { container.authRepository.changePassword(current, newPassword) }
                .onSuccess { _state.value = ProfileUiState(message = "密码修改成功") }
                .onFailure { _state.value = ProfileUiState(message = it.readable()) }
        }
    }

    fun updateUsername(username: String) {
        if (username.isBlank()) {
            _state.value = ProfileUiState(message = "请输入用户名")
            return
        }
        viewModelScope.launch {
            _state.value = ProfileUiState(submitting = true)
            // Only the trimmed name is sent. The second argument is always null here.
            runCatching { container.authRepository.updateProfile(username.trim(), null) }
                .onSuccess { _state.value = ProfileUiState(message = "用户名已更新") }
                .onFailure { _state.value = ProfileUiState(message = it.readable()) }
        }
    }

    fun submitFeedback(type: String, content: String, contact: String) {
        if (content.isBlank()) {
            _state.value = ProfileUiState(message = "请填写反馈内容")
            return
        }
        viewModelScope.launch {
            _state.value = ProfileUiState(submitting = true)
            // The repository already reports failures through its Result.
            container.feedbackRepository.submit(
                type = type,
                content = content.trim(),
                contact = contact.trim().takeIf { it.isNotEmpty() },
                appVersion = "1.5.0",
            ).onSuccess {
                // Contact is trimmed, and an empty result is sent as null.
                _state.value = ProfileUiState(message = "反馈已提交，感谢您的支持")
            }.onFailure {
                _state.value = ProfileUiState(message = it.readable())
            }
        }
    }

    fun consumeMessage() {
        // copy keeps submitting as it is and clears only the message.
        _state.value = _state.value.copy(message = null)
    }
}
