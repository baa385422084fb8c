/*
 * Persists an auth token and a JSON-encoded user in that shared DataStore. Both values sit in one
 * Preferences snapshot, so the flows, one-shot reads and edits all see consistent data.
 */
package com.zendelix.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zendelix.app.data.remote.dto.UserDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class TokenStore(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true }

    val tokenFlow: Flow<String?> = context.tokenDataStore.data.map { it[KEY_TOKEN] }

    // 无法解析的已存用户数据按 null 处理
    val userFlow: Flow<UserDto?> = context.tokenDataStore.data.map { prefs ->
        prefs[KEY_USER]?.let { runCatching { json.decodeFromString(UserDto.serializer(), it) }.getOrNull() }
    }

    /**
     * Takes only the first emitted snapshot, so it returns the current token and stops collecting.
     */
    suspend fun token(): String? = context.tokenDataStore.data.first()[KEY_TOKEN]

    suspend fun user(): UserDto? = userFlow.first()

    /** 同步读取。 */
    fun tokenBlocking(): String? = runBlocking { token() }

    /**
     * Token and user are written in one edit, so readers never see a new token with a half-written
     * user. A null user keeps the previously stored user.
     */
    suspend fun save(token: String, user: UserDto?) {
        context.tokenDataStore.edit {
            it[KEY_TOKEN] = token
            if (user != null) it[KEY_USER] = json.encodeToString(UserDto.serializer(), user)
        }
    }

    /**
     * Unlike save, passing null here deletes the stored user.
     */
    suspend fun saveUser(user: UserDto?) {
        context.tokenDataStore.edit {
            if (user != null) it[KEY_USER] = json.encodeToString(UserDto.serializer(), user)
            else it.remove(KEY_USER)
        }
    }

    /**
     * Both keys go in one transaction, after which tokenFlow and userFlow emit null.
     */
    suspend fun clear() {
        context.tokenDataStore.edit {
            it.remove(KEY_TOKEN)
            it.remove(KEY_USER)
        }
    }

    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_USER  = stringPreferencesKey("user")
    }
}
