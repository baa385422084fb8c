package com.zendelix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.content.pm.PackageInfoCompat
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.ZendelixAppRoot
import com.zendelix.app.ui.components.AppUpdateDialog

/** Launcher activity: the whole app is [ZendelixAppRoot], themed by the stored theme mode. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = ZendelixApp.container
        val factory = AppViewModelFactory(container)
        val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
        container.appUpdateManager.check(versionCode)
        setContent {
            val mode by container.settingsStore.themeModeFlow.collectAsState(initial = SettingsStore.THEME_SYSTEM)
            val dark = when (mode) {
                SettingsStore.THEME_DARK -> true
                SettingsStore.THEME_LIGHT -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    ZendelixAppRoot(factory)
                    AppUpdateDialog(container.appUpdateManager)
                }
            }
        }
    }
}
