package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zendelix.app.di.AppContainer

/**
 * Builds every screen ViewModel of the app from the shared [AppContainer].
 */
class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        AuthViewModel::class.java -> AuthViewModel(container)
        ProfileViewModel::class.java -> ProfileViewModel(container)
        HomeViewModel::class.java -> HomeViewModel(container)
        ToolsViewModel::class.java -> ToolsViewModel(container)
        ParseViewModel::class.java -> ParseViewModel(container)
        RecordsViewModel::class.java -> RecordsViewModel(container)
        DownloadsViewModel::class.java -> DownloadsViewModel(container)
        UpdateViewModel::class.java -> UpdateViewModel(container)
        MusicViewModel::class.java -> MusicViewModel(container)
        SettingsViewModel::class.java -> SettingsViewModel(container)
        else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    } as T
}
