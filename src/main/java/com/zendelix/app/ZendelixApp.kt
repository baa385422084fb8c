package com.zendelix.app

import android.app.Application
import androidx.work.Configuration
import com.zendelix.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Builds the app-wide [AppContainer] and registers the device once per start. It also hands
 * WorkManager its configuration, since no startup provider initialises it.
 */
class ZendelixApp : Application(), Configuration.Provider {

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        appScope.launch { container.telemetryRepository.registerDevice() }
    }

    companion object {
        lateinit var container: AppContainer
            private set
    }
}
