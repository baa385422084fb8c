package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.di.AppContainer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Settings page and home theme toggle: every value is read from and written to [SettingsStore]. */
class SettingsViewModel(container: AppContainer) : ViewModel() {
    private val store = container.settingsStore

    val themeMode: StateFlow<String> =
        store.themeModeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsStore.THEME_SYSTEM)
    val concurrency: StateFlow<Int> = store.concurrencyFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 2)
    val downloadDir: StateFlow<String> =
        store.downloadDirFlow.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsStore.DEFAULT_DOWNLOAD_DIR)
    val cacheVideo: StateFlow<Boolean> = store.cacheVideoFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun setTheme(mode: String) {
        viewModelScope.launch { store.setThemeMode(mode) }
    }

    fun setConcurrency(value: Int) {
        viewModelScope.launch { store.setConcurrency(value) }
    }

    fun setDownloadDir(value: String) {
        viewModelScope.launch { store.setDownloadDir(value) }
    }

    fun setCacheVideo(enabled: Boolean) {
        viewModelScope.launch { store.setCacheVideo(enabled) }
    }
}
