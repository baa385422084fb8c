/*
 * Runs createGif on the IO dispatcher for the video at uri, reading the fps and length limits from
 * state, then writes the bytes, first frame, busy flag and status message back to Compose state.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateVideoToGif(
    context: Context,
    uri: Uri,
    fpsState: MutableIntState,
    maxSecondsState: MutableIntState,
    resultState: MutableState<ByteArray?>,
    previewFrameState: MutableState<Bitmap?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) { createGif(context, uri, fpsState, maxSecondsState) }
    resultState.value = result?.bytes
    previewFrameState.value = result?.firstFrame
    busyState.value = false
    val bytes = result?.bytes
    // Null and empty byte arrays both show the failure text; otherwise the message includes the
    // size as formatted by formatBytes.
    messageState.value = if (bytes == null || bytes.isEmpty()) {
        "生成失败"
    } else {
        "GIF 生成完成，大小 ${formatBytes(bytes.size)}，确认后保存"
    }
}
