/*
 * Forwards update checks and downloads to the app update manager and shows its state, and loads
 * the about section from the configuration repository into a separate flow.
 */
package com.zendelix.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.data.remote.dto.AboutConfigDto
import com.zendelix.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 版本检测与关于信息 ViewModel，更新状态由 appUpdateManager 提供。 */
class UpdateViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * The manager's own flow is exposed here, so this ViewModel never writes update state.
     */
    val updateState: StateFlow<UpdateUiState> = container.appUpdateManager.state

    private val _about = MutableStateFlow<AboutConfigDto?>(null)
    val about: StateFlow<AboutConfigDto?> = _about.asStateFlow()

    fun check(currentVersionCode: Int) {
        container.appUpdateManager.check(currentVersionCode, true)
    }

    fun downloadAndInstall(context: Context) {
        container.appUpdateManager.downloadAndInstall(context)
    }

    fun loadAbout() {
        viewModelScope.launch {
            // Only a successful load sets about; a failed load leaves the previous value, which is
            // null before any success.
            container.configRepository.load().onSuccess { _about.value = it.about }
        }
    }
}
