/*
 * Stores app settings in one Preferences DataStore reached through the settingsDataStore
 * extension. Each setting has a Flow that supplies a default when its key is absent, a suspend
 * getter that takes the flow's first value, and a setter that edits the key. Setters for
 * concurrency and the download directory normalise their input before storing it. The device id is
 * generated on first request and then kept.
 */
package com.zendelix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for the "zendelix_settings" file.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "zendelix_settings")

/** 应用级设置：并发数 + 主题 + 下载目录 + 边下边播落盘 + 设备 ID。 */
class SettingsStore(private val context: Context) {

    /** 同时并发下载数，1-5，默认 2。 */
    val concurrencyFlow: Flow<Int> = context.settingsDataStore.data
        .map { it[KEY_CONCURRENCY] ?: 2 }

    // Reads the stored value once. It falls back to 2 when the key has never been written.
    suspend fun concurrency(): Int = concurrencyFlow.first()

    suspend fun setConcurrency(value: Int) {
        // Out-of-range input is clamped, not rejected: 0 is stored as 1 and 9 as 5.
        context.settingsDataStore.edit { it[KEY_CONCURRENCY] = value.coerceIn(1, 5) }
    }

    val themeModeFlow: Flow<String> = context.settingsDataStore.data
        .map { it[KEY_THEME] ?: THEME_SYSTEM }

    suspend fun themeMode(): String = themeModeFlow.first()

    suspend fun setThemeMode(mode: String) {
        // Any string is stored as given. themeModeFlow returns it unchanged, even when it matches
        // none of the THEME_ constants.
        context.settingsDataStore.edit { it[KEY_THEME] = mode }
    }

    /** 下载目录，默认 "Zendelix"。 */
    val downloadDirFlow: Flow<String> = context.settingsDataStore.data
        .map { it[KEY_DOWNLOAD_DIR] ?: DEFAULT_DOWNLOAD_DIR }

    /** 边下边播落盘开关：默认 true。 */
    val cacheVideoFlow: Flow<Boolean> = context.settingsDataStore.data
        .map { it[KEY_CACHE_VIDEO] ?: true }

    suspend fun cacheVideo(): Boolean = cacheVideoFlow.first()

    suspend fun setCacheVideo(enabled: Boolean) {
        context.settingsDataStore.edit { it[KEY_CACHE_VIDEO] = enabled }
    }

    suspend fun downloadDir(): String = downloadDirFlow.first()

    suspend fun setDownloadDir(value: String) {
        context.settingsDataStore.edit {
            // A blank value such as "  " stores DEFAULT_DOWNLOAD_DIR instead of an empty name.
            // Other values are stored untrimmed.
            it[KEY_DOWNLOAD_DIR] = value.ifBlank { DEFAULT_DOWNLOAD_DIR }
        }
    }

    /** 设备 ID：为空时生成 UUID 并写入 DataStore。 */
    suspend fun deviceId(): String {
        val cur = context.settingsDataStore.data
            .map { it[KEY_DEVICE_ID] }
            .first()
        // A stored blank id counts as missing and is replaced.
        if (!cur.isNullOrBlank()) return cur
        val newId = UUID.randomUUID().toString()
        // Writing the new id means later calls return it instead of generating another.
        context.settingsDataStore.edit { it[KEY_DEVICE_ID] = newId }
        return newId
    }

    companion object {
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        const val DEFAULT_DOWNLOAD_DIR = "Zendelix"

        /**
         * These key names are the names stored on disk. Renaming one makes its saved value
         * unreachable, and the default is returned instead.
         */
        private val KEY_THEME = stringPreferencesKey("theme_mode")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_DOWNLOAD_DIR = stringPreferencesKey("download_dir")
        private val KEY_CONCURRENCY = intPreferencesKey("concurrency")
        private val KEY_CACHE_VIDEO = booleanPreferencesKey("cache_video")
    }
}
