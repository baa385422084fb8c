/*
 * Wires the app's objects by hand, with no framework. The two stores and the database are built as
 * soon as the container is constructed. The HTTP client, Retrofit, the API and every repository
 * are built lazily, on first read. The network path runs from okHttpClient, which carries the
 * AuthInterceptor over tokenStore, to retrofit, which adds the shared json and baseUrl(), and then
 * to api, which most repositories take. downloadEngine builds its own client through
 * DownloadEngine.client() and does not share okHttpClient.
 */
package com.zendelix.app.di

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.zendelix.app.data.local.ZendelixDatabase
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.data.local.TokenStore
import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.AuthInterceptor
import com.zendelix.app.data.repository.AnnouncementRepository
import com.zendelix.app.data.repository.AuthRepository
import com.zendelix.app.data.repository.ConfigRepository
import com.zendelix.app.data.repository.FeedbackRepository
import com.zendelix.app.data.repository.MusicRepository
import com.zendelix.app.data.repository.ParseRepository
import com.zendelix.app.data.repository.TelemetryRepository
import com.zendelix.app.data.repository.ToolsRepository
import com.zendelix.app.data.repository.TransferRepository
import com.zendelix.app.data.repository.UpdateRepository
import com.zendelix.app.download.DownloadEngine
import com.zendelix.app.download.DownloadRepository
import com.zendelix.app.ui.AppUpdateManager
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * 手动依赖容器(无 Hilt)。界面层取用的每个组件都是懒加载单例,
 * 由它的 [android.content.Context] 参数注入。
 */
class AppContainer(context: Context) {

    /**
     * Holds the application context rather than the one passed in, so long-lived components such
     * as DownloadRepository do not keep an activity alive.
     */
    val appContext: Context = context.applicationContext

    val tokenStore = TokenStore(context)
    val settingsStore = SettingsStore(context)
    val database: ZendelixDatabase = ZendelixDatabase.get(context)

    /**
     * Shared by the Retrofit converter, so every API body is decoded with these rules.
     */
    val json = Json {
        ignoreUnknownKeys = true      // 服务端可能新增字段;客户端不能因此崩溃。
        // A null or unknown enum value for a non-nullable property that has a default decodes to
        // that default instead of failing.
        coerceInputValues = true
        // Null properties are left out when encoding, and missing nullable properties without
        // defaults decode as null.
        explicitNulls = false
    }

    /**
     * Shared by retrofit and AppUpdateManager, so both send through AuthInterceptor with these
     * timeouts.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenStore))
            .build()
    }

    /**
     * baseUrl() is read only once, on first access, so setting the property after that has no
     * effect. Retrofit needs the URL to end in a slash, as BASE_URL does.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    val api: ApiService by lazy { retrofit.create(ApiService::class.java) }

    // 仓库
    val authRepository: AuthRepository by lazy { AuthRepository(api, tokenStore) }
    val toolsRepository: ToolsRepository by lazy { ToolsRepository(api) }
    /**
     * First access also opens the database's parse queue DAO.
     */
    val parseRepository: ParseRepository by lazy { ParseRepository(api, database.parseQueueDao()) }
    val musicRepository: MusicRepository by lazy { MusicRepository(api) }
    /**
     * Uses only local storage and the app context, not api.
     */
    val downloadRepository: DownloadRepository by lazy {
        DownloadRepository(appContext, database.downloadDao())
    }
    val announcementRepository: AnnouncementRepository by lazy { AnnouncementRepository(api) }
    val feedbackRepository: FeedbackRepository by lazy { FeedbackRepository(api) }
    val updateRepository: UpdateRepository by lazy { UpdateRepository(api) }
    val transferRepository: TransferRepository by lazy { TransferRepository(api) }
    val configRepository: ConfigRepository by lazy { ConfigRepository(api) }
    val telemetryRepository: TelemetryRepository by lazy { TelemetryRepository(api, settingsStore) }
    /**
     * Reading this forces updateRepository, telemetryRepository and okHttpClient to be built.
     */
    val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManager(updateRepository, telemetryRepository, okHttpClient)
    }

    /** 共享下载引擎。 */
    val downloadEngine: DownloadEngine by lazy { DownloadEngine(DownloadEngine.client()) }

    companion object {
        /** 上游基础 URL。 */
        const val BASE_URL = "https://app.backend.example/api/v1/"

        /** Setting that points the app at another backend, such as a local stand-in; BASE_URL by default. */
        const val BASE_URL_PROPERTY = "zendelix.base_url"

        /**
         * Returns the system property when it is set, and otherwise BASE_URL.
         */
        fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL
    }
}
