/*
 * Backs three tools on one screen, each exposing its own read-only StateFlow. The batch transfer
 * tool resolves picked Uris to named items, copies each into cacheDir/uploads and hands the copy
 * to the transfer repository, tracking progress, link and error per item. The MD5 tool copies a
 * file the same way, writes a modified copy into cacheDir/md5, then saves or uploads that copy.
 * The shortener sends a URL to the same repository. Work runs in viewModelScope, with file and
 * resolver access on Dispatchers.IO and hashing and QR drawing on Dispatchers.Default.
 */
package com.zendelix.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zendelix.app.ZendelixApp
import com.zendelix.app.di.AppContainer
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 文件处理工具：
 * - 文件中转站（文件上传 + 链接 + 二维码）
 * - MD5 修改
 * - 链接缩短
 */
class UploadToolViewModel(private val appContext: Context) : ViewModel() {

    private val _batchState = MutableStateFlow(TransferBatchState())
    val batchState: StateFlow<TransferBatchState> = _batchState.asStateFlow()

    private val _md5State = MutableStateFlow(Md5ToolState())
    val md5State: StateFlow<Md5ToolState> = _md5State.asStateFlow()

    private val _shortenState = MutableStateFlow(ShortenToolState())
    val shortenState: StateFlow<ShortenToolState> = _shortenState.asStateFlow()

    /**
     * Read from ZendelixApp.container on every access rather than stored, so each call uses
     * whatever container is current.
     */
    private val container: AppContainer get() = ZendelixApp.container

    // ── 文件中转站 ──
    fun addFiles(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Uris whose lookup throws are dropped by mapNotNull; a resolver that returns no row
            // still yields an item, named from the Uri with size 0.
            val newItems = withContext(Dispatchers.IO) { uris.mapNotNull { appContext.queryTransferFile(it) } }
            // The state is re-read after the IO step, so removals made during the lookup are kept;
            // adding files also clears any QR and error.
            _batchState.value = _batchState.value.copy(files = _batchState.value.files + newItems, qrBitmap = null, qrLink = null, error = null)
        }
    }

    fun removeFile(id: String) {
        val state = _batchState.value
        _batchState.value = state.copy(files = state.files.filterNot { it.id == id })
    }

    fun clearFiles() {
        // This also resets uploading; a running upload then finds no matching ids in updateItem,
        // so its later updates change nothing.
        _batchState.value = TransferBatchState()
    }

    fun uploadAll() {
        // Refuses a second run while one is in progress.
        if (_batchState.value.uploading) return
        // The list is taken once before launching, so ERROR items are retried, DONE items are
        // skipped and files added during the run wait for the next call.
        val items = _batchState.value.files.filter { it.status != TransferFileStatus.DONE }
        if (items.isEmpty()) return
        viewModelScope.launch {
            _batchState.value = _batchState.value.copy(uploading = true, error = null)
            // Items are handled one after another in list order.
            items.forEach { item ->
                updateItem(item.id) { it.copy(progress = 0f, status = TransferFileStatus.UPLOADING, error = null) }
                val cached = copyToCache(item.uri, item.name)
                if (cached == null) {
                    updateItem(item.id) { it.copy(status = TransferFileStatus.ERROR, error = "无法读取文件") }
                    // Skips only this item; the loop continues with the next one.
                    return@forEach
                }
                container.transferRepository.upload(cached) { progress ->
                    updateItem(item.id) { it.copy(progress = progress) }
                }.onSuccess { result ->
                    val link = result.shortUrl ?: result.url ?: result.shareUrl
                    // The link is the first non-null of shortUrl, url and shareUrl and may itself
                    // be null; progress is set to 1f whatever the last callback reported.
                    updateItem(item.id) { it.copy(progress = 1f, status = TransferFileStatus.DONE, link = link) }
                }.onFailure { error ->
                    updateItem(item.id) { it.copy(status = TransferFileStatus.ERROR, error = error.readable()) }
                }
            }
            // Cleared only after every item has been tried.
            _batchState.value = _batchState.value.copy(uploading = false)
        }
    }

    fun generateQr(link: String) {
        viewModelScope.launch {
            // A failed encode gives a null bitmap, but qrLink is still set.
            val bitmap = generateQrBitmap(link)
            _batchState.value = _batchState.value.copy(qrLink = link, qrBitmap = bitmap)
        }
    }

    fun dismissQr() {
        _batchState.value = _batchState.value.copy(qrLink = null, qrBitmap = null)
    }

    /**
     * Rewrites only the item with a matching id; if it was removed meanwhile, the list stays as it
     * is.
     */
    private fun updateItem(id: String, transform: (TransferFileItem) -> TransferFileItem) {
        val state = _batchState.value
        _batchState.value = state.copy(files = state.files.map { if (it.id == id) transform(it) else it })
    }

    // ── MD5 修改 ──
    fun modifyMd5(uri: Uri, displayName: String, prefix: String, random: Boolean) {
        viewModelScope.launch {
            // A fresh state drops any earlier result, shareLink and saveMessage.
            _md5State.value = Md5ToolState(processing = true)
            val input = copyToCache(uri, displayName)
            if (input == null) {
                _md5State.value = Md5ToolState(error = "无法读取文件")
                return@launch
            }
            try {
                val outDir = File(appContext.cacheDir, "md5").apply { mkdirs() }
                // The name joins the current millis and the cached name, e.g.
                // md5_<millis>_photo.jpg, so repeated runs do not overwrite each other.
                val output = File(outDir, "md5_${System.currentTimeMillis()}_${input.name}")
                // MD5_MAX_ATTEMPTS is passed through as the attempt limit.
                val result = withContext(Dispatchers.Default) { adjustMd5(input, output, prefix, random) }
                _md5State.value = Md5ToolState(result = result)
            } catch (error: Exception) {
                _md5State.value = Md5ToolState(error = error.readable())
            }
        }
    }

    fun saveMd5ResultTo(uri: Uri) {
        val result = _md5State.value.result ?: return
        // With no result or a save already running, the call does nothing.
        if (_md5State.value.saving) return
        viewModelScope.launch {
            _md5State.value = _md5State.value.copy(saving = true, saveMessage = null)
            val message = withContext(Dispatchers.IO) {
                appContext.saveMd5Result(uri, result)
            }.fold({ "已保存到本地" }, { it.readable() })
            _md5State.value = _md5State.value.copy(saving = false, saveMessage = message)
        }
    }

    fun uploadMd5ResultForTransfer() {
        val result = _md5State.value.result ?: return
        if (_md5State.value.uploadingLink) return
        viewModelScope.launch {
            _md5State.value = _md5State.value.copy(uploadingLink = true, error = null)
            try {
                // getOrThrow turns a failed Result into an exception handled by the catch below.
                val upload = container.transferRepository.upload(result.outputFile).getOrThrow()
                val link = upload.shortUrl ?: upload.url ?: upload.shareUrl
                // shareLink is stored as returned; a null or blank link sets an error alongside
                // it.
                _md5State.value = _md5State.value.copy(uploadingLink = false, shareLink = link, error = if (link.isNullOrBlank()) "未获取到下载链接" else null)
            } catch (error: Exception) {
                _md5State.value = _md5State.value.copy(uploadingLink = false, error = error.readable())
            }
        }
    }

    // ── 链接缩短 ──
    fun shorten(url: String) {
        // Whitespace-only input counts as blank and is rejected without launching.
        if (url.isBlank()) {
            _shortenState.value = ShortenToolState(error = "请输入有效链接")
            return
        }
        viewModelScope.launch {
            // A fresh state clears any previous shortUrl or error.
            _shortenState.value = ShortenToolState(loading = true)
            container.transferRepository.shorten(url)
                .fold(
                    onSuccess = { _shortenState.value = ShortenToolState(shortUrl = it) },
                    onFailure = { _shortenState.value = ShortenToolState(error = it.readable()) },
                )
        }
    }

    /** 将 Uri 内容复制到缓存目录；失败时返回 null。 */
    private suspend fun copyToCache(uri: Uri, displayName: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(appContext.cacheDir, "uploads")
            if (!dir.exists()) dir.mkdirs()
            // Keeps only the part after the last '/' or '\', so "a/b\c.txt" becomes "c.txt".
            val baseName = displayName.substringAfterLast('/').substringAfterLast('\\')
            // Blank, "." or ".." fall back to a timestamp name.
            val name = baseName.takeUnless { it.isBlank() || it == "." || it == ".." }
                ?: "upload_${System.currentTimeMillis()}"
            // A file already cached under the same name is overwritten.
            val file = File(dir, name)
            // The resolved file must sit directly inside uploads; if not, require throws and
            // runCatching turns that into null.
            require(file.canonicalPath.startsWith(dir.canonicalPath + File.separator))
            // No stream means nothing was copied, so an older file of that name is not returned.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            } ?: return@runCatching null
            file
        }.getOrNull()
    }

    private suspend fun generateQrBitmap(content: String): Bitmap? = withContext(Dispatchers.Default) {
        runCatching {
            // Encodes into a 512 by 512 module matrix, which sets the bitmap size below.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 512, 512)
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            for (x in 0 until matrix.width) {
                for (y in 0 until matrix.height) {
                    // Set modules are black and unset ones white.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        }.getOrNull()
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Every requested class gets an UploadToolViewModel built with the application
                    // context.
                    return UploadToolViewModel(context.applicationContext) as T
                }
            }
        }
    }
}

/**
 * The first row supplies the name and size; a missing or null SIZE gives 0, and a missing row or
 * name uses the fallback below.
 */
private fun Context.queryNameAndSize(uri: Uri): Pair<String, Long> {
    var name: String? = null
    var size = 0L
    contentResolver.query(uri, null, null, null, null)?.use { cur ->
        val nameIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIdx = cur.getColumnIndex(OpenableColumns.SIZE)
        if (cur.moveToFirst()) {
            name = if (nameIdx >= 0) cur.getString(nameIdx) else null
            size = if (sizeIdx >= 0 && !cur.isNull(sizeIdx)) cur.getLong(sizeIdx) else 0L
        }
    }
    // The name comes from DISPLAY_NAME, then the Uri's last path segment, then "file".
    return (name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file") to size
}

/**
 * Uses the exception message when present, otherwise a generic failure text.
 */
private fun Throwable.readable(): String = message ?: "操作失败，请稍后重试"

/** 读取文件名与大小，生成待上传条目；读取失败时返回 null。 */
private fun Context.queryTransferFile(uri: Uri): TransferFileItem? = runCatching {
    val (name, size) = queryNameAndSize(uri)
    TransferFileItem(id = UUID.randomUUID().toString(), uri = uri, name = name, size = size)
}.getOrNull()

private const val MD5_MAX_ATTEMPTS = 5_000_000

private fun adjustMd5(input: File, output: File, prefix: String, random: Boolean): Md5AdjustResult =
    Md5Adjuster.adjust(input, output, prefix, random, MD5_MAX_ATTEMPTS)

/** 把修改后的文件写到用户选择的位置。 */
private fun Context.saveMd5Result(uri: Uri, result: Md5AdjustResult): Result<Unit> = runCatching {
    // A null stream throws via error(), which runCatching returns as a failed Result.
    val out = contentResolver.openOutputStream(uri) ?: error("无法写入文件")
    // Both streams are closed by use, even when the copy fails.
    out.use { o -> result.outputFile.inputStream().use { it.copyTo(o) } }
}
