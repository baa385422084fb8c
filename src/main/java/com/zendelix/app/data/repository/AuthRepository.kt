/*
 * Wraps the remote sign-in and profile endpoints and keeps the local token store in step with
 * them. Every request goes through apiCall with one lenient Json config. Login and register save
 * both token and user, profile calls replace only the user, and logout clears the store. Callers
 * watch the signed-in user and token through flows fed by the store, not only through return
 * values.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.data.local.TokenStore
import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.ChangePasswordRequest
import com.zendelix.app.data.remote.dto.ForgotPasswordRequest
import com.zendelix.app.data.remote.dto.LoginRequest
import com.zendelix.app.data.remote.dto.RegisterRequest
import com.zendelix.app.data.remote.dto.UpdateProfileRequest
import com.zendelix.app.domain.User
import com.zendelix.app.domain.toDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore
) {
    /**
     * Shared by every apiCall below; it skips JSON keys that have no matching property.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Emits null while the store holds no user; otherwise it maps the stored user to the domain
     * model.
     */
    val userFlow: Flow<User?> =
        tokenStore.userFlow.map { it?.toDomain() }

    val tokenFlow: Flow<String?> = tokenStore.tokenFlow

    suspend fun login(email: String, password: String): User? {
        val resp = apiCall(json) { api.login(LoginRequest(email, password)) }
        // Saving before returning updates userFlow and tokenFlow even if the caller ignores the
        // result.
        tokenStore.save(resp.token, resp.user)
        return resp.user?.toDomain()
    }

    suspend fun register(
        email: String, password: String, username: String, nickname: String? = null
    ): User? {
        val resp = apiCall(json) {
            api.register(RegisterRequest(email, password, username, nickname))
        }
        tokenStore.save(resp.token, resp.user)
        return resp.user?.toDomain()
    }

    suspend fun forgotPassword(email: String) {
        apiCall(json) { api.forgotPassword(ForgotPasswordRequest(email)) }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        apiCall(json) { api.changePassword(ChangePasswordRequest(currentPassword, newPassword)) }
    }

    suspend fun updateProfile(username: String, nickname: String?, avatar: String? = null): User? {
        val resp = apiCall(json) { api.updateProfile(UpdateProfileRequest(username, nickname, avatar)) }
        // 仅刷新本地用户信息
        tokenStore.saveUser(resp.user)
        return resp.user?.toDomain()
    }

    suspend fun logout() {
        // Any failure of the server call is caught, so the local session is cleared even when
        // offline.
        runCatching { apiCall(json) { api.logout() } }
        tokenStore.clear()
    }

    suspend fun fetchMe(): User? {
        val resp = apiCall(json) { api.me() }
        tokenStore.saveUser(resp.user)
        return resp.user?.toDomain()
    }

    suspend fun isLoggedIn(): Boolean {
        // A stored empty token counts as logged out, the same as no token.
        val token = tokenStore.token() ?: return false
        return token.isNotEmpty()
    }
}
