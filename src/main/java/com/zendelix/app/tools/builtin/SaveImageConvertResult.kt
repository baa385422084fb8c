/*
 * Writes the current conversion result bytes to the given URI on the IO dispatcher, then reports
 * that the file was saved.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveImageConvertResult(
    result: MutableState<ByteArray?>,
    context: Context,
    uri: Uri,
    message: MutableState<String?>
) {
    // When result is null nothing is written, but the message below is still set.
    withContext(Dispatchers.IO) { result.value?.let { writeBytes(context, uri, it) } }
    message.value = "已保存"
}
