/*
 * Writes the GIF bytes held in resultState to uri on the IO dispatcher, then sets the saved
 * message once that block returns.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideoToGif(
    context: Context,
    uri: Uri,
    resultState: MutableState<ByteArray?>,
    messageState: MutableState<String>
) {
    withContext(Dispatchers.IO) { writeGifBytes(context, uri, resultState) }
    messageState.value = "GIF 已保存"
}
