/*
 * Runs the in-app update flow: a version check puts a newer release into a shared state flow, and
 * the UI then calls downloadAndInstall or installDownloaded to fetch the package into the cache
 * directory and hand it to ApkInstaller. All work is launched in one main-thread scope, with
 * network, file reading and hashing moved to the IO dispatcher. The cache check and the download
 * share one cached file, named by version code. When the release carries a SHA-256, that hash
 * decides whether a file is reused or rejected. Both install paths do nothing until check has
 * stored a release.
 */
package com.zendelix.app.ui

import android.content.Context
import com.zendelix.app.data.repository.TelemetryRepository
import com.zendelix.app.data.repository.UpdateRepository
import com.zendelix.app.util.ApkInstaller
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 统一管理应用内更新。
 */
class AppUpdateManager(
    private val repository: UpdateRepository,
    private val telemetry: TelemetryRepository,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * state updates at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * -1 means no check has run yet, so the first call always goes through.
     */
    private var lastCheckedCode: Int = -1

    fun check(currentVersionCode: Int, force: Boolean = false) {
        // Repeat calls for the same version code are skipped unless force is set, so a check that
        // failed is only retried with force = true.
        if (!force && lastCheckedCode == currentVersionCode) return
        lastCheckedCode = currentVersionCode
        scope.launch {
            _state.value = _state.value.copy(checking = true, error = null)
            repository.check(currentVersionCode)
                .onSuccess { release ->
                    _state.value = _state.value.copy(
                        checking = false,
                        release = release?.takeIf { it.versionCode > currentVersionCode },
                        dismissed = false
                    )
                    telemetry.track("update_check")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(checking = false, error = error.readable())
                }
        }
    }

    fun dismiss() {
        // A release the state marks as forced cannot be hidden.
        if (_state.value.forced) return
        _state.value = _state.value.copy(dismissed = true)
    }

    fun downloadAndInstall(context: Context) {
        val release = _state.value.release ?: return
        val url = release.downloadUrl
        if (url.isNullOrBlank()) {
            _state.value = _state.value.copy(error = "安装包地址为空")
            return
        }
        if (_state.value.downloading) return
        // Set before the cache check, so a second tap while it runs returns above.
        _state.value = _state.value.copy(downloading = true)
        scope.launch {
            // 下载前先尝试复用本地缓存，避免重复放流量
            val cached = withContext(Dispatchers.IO) { cachedApk(context, release.versionCode, release.fileSha256) }
            if (cached != null) {
                // A verified cached file skips the network entirely, so progress jumps straight to
                // 1 and no download event is tracked.
                _state.value = _state.value.copy(downloading = false, error = null, progress = 1f, downloaded = true)
                installApk(context, cached)
                return@launch
            }
            _state.value = _state.value.copy(downloading = true, progress = 0f, error = null)
            telemetry.track("update_download")
            // runCatching turns HTTP errors, an empty body, I/O failures and checksum mismatches
            // into an error message, and clears downloading.
            runCatching { withContext(Dispatchers.IO) { downloadApk(context, url, release.versionCode, release.fileSha256) } }
                .onSuccess {
                    _state.value = _state.value.copy(downloading = false, progress = 1f, downloaded = true)
                    telemetry.track("update_applied")
                    installApk(context, it)
                }
                .onFailure { _state.value = _state.value.copy(downloading = false, error = it.message ?: "下载失败") }
        }
    }

    /** 从缓存直接走安装器（权限放开后续点） */
    fun installDownloaded(context: Context) {
        val release = _state.value.release ?: return
        scope.launch {
            val cached = withContext(Dispatchers.IO) { cachedApk(context, release.versionCode, release.fileSha256) }
            // A missing or mismatching cache falls back to the full download path, which does its
            // own guarding against repeat taps.
            if (cached != null) installApk(context, cached) else downloadAndInstall(context)
        }
    }

    private fun installApk(context: Context, file: File) {
        if (ApkInstaller.canInstall(context)) {
            ApkInstaller.install(context, file)
        } else {
            ApkInstaller.openUnknownSourcesSettings(context)
            _state.value = _state.value.copy(error = "请先允许「安装未知来源应用」，然后再次点击安装")
        }
    }

    /**
     * A file is reused only if it is non-empty and either no hash was published or its hash
     * matches, ignoring case.
     */
    private fun cachedApk(context: Context, versionCode: Int, sha256: String?): File? =
        File(File(context.cacheDir, "updates"), "zendelix-$versionCode.apk")
            .takeIf { it.exists() && it.length() > 0 }
            ?.takeIf { sha256.isNullOrBlank() || sha256.equals(it.sha256Of(), ignoreCase = true) }

    private fun downloadApk(context: Context, url: String, versionCode: Int, sha256: String?): File {
        val request = Request.Builder().url(url).build()
        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("下载失败：HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("安装包响应为空")
            // contentLength is -1 when the server gives no length, and then progress stays at 0
            // until the end.
            val total = body.contentLength()
            val file = File(File(context.cacheDir, "updates"), "zendelix-$versionCode.apk").apply {
                parentFile?.mkdirs()
            }
            // Written under another name and renamed once whole, so a download that breaks off
            // leaves nothing that the cache check takes for the package.
            val part = File(file.parentFile, "${file.name}.part")
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var written = 0L
                    while (true) {
                        val read = input.read(buffer); if (read == -1) break
                        output.write(buffer, 0, read); written += read
                        // Progress is the written fraction: 250 of 1000 bytes gives 0.25, and
                        // coerceIn keeps it within 0 to 1 if the server sends more than announced.
                        if (total > 0) _state.value = _state.value.copy(progress = (written.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            // The hash is checked on the partial file, so a bad download is deleted and never
            // reaches the cached name.
            if (!sha256.isNullOrBlank() && !sha256.equals(part.sha256Of(), ignoreCase = true)) {
                part.delete(); throw IllegalStateException("安装包校验失败，请重试")
            }
            part.renameTo(file)
            file
        }
    }

    private fun File.sha256Of(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer); if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string that is
        // compared case-insensitively above.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
