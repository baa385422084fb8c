package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提取音频。结果写入 [result]；无音轨或失败时 message 说明。 */
internal suspend fun runAudioExtraction(
    context: Context,
    uri: Uri,
    result: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Extraction runs on the IO dispatcher. The state writes below happen after it returns, back
    // on the caller's context.
    val bytes = withContext(Dispatchers.IO) { extractAudio(context, uri) }
    result.value = bytes
    busy.value = false
    // An empty array counts as failure, the same as null.
    message.value = if (bytes != null && bytes.isNotEmpty())
        "提取完成，大小 ${bytes.size.formatBytes()}"
    else "该视频没有音轨或提取失败"
}

internal suspend fun saveAudio(
    result: MutableState<ByteArray?>,
    context: Context,
    uri: Uri,
    message: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        // Nothing is written when no result is held.
        result.value?.let { context.writeBytes(uri, it) }
    }
    message.value = "音频已保存"
}

/** 提取视频封面（首帧），结果写入 [cover] 供预览确认。 */
internal suspend fun runCoverExtraction(
    uri: Uri,
    context: Context,
    busy: MutableState<Boolean>,
    cover: MutableState<Bitmap?>,
    message: MutableState<String>,
) {
    val bmp = withContext(Dispatchers.IO) {
        var b: Bitmap? = null
        // b stays null unless the block assigns it, and the caller reports null as 提取失败.
        withRetriever(uri, context) { r -> b = frameAt(r, 0L) }
        b
    }
    busy.value = false
    cover.value = bmp
    message.value = if (bmp != null) "封面已提取，确认后保存" else "提取失败"
}

/** 在 IO 线程按时间点 [ms] 取一帧。 */
internal suspend fun frameBitmap(uri: Uri, context: Context, ms: Long): Bitmap? =
    withContext(Dispatchers.IO) {
        var b: Bitmap? = null
        // Returns null if the block never assigns a frame.
        withRetriever(uri, context) { r -> b = frameAt(r, ms) }
        b
    }

@Composable
internal fun RowScope.SaveSelectedLabel(selected: MutableState<Set<Int>>) {
    Text("保存所选（${selected.value.size}）")
}
