/*
 * Copies the bytes in resultState to uri through writeBytes, and does nothing when the state holds
 * null.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun writeGifBytes(context: Context, uri: Uri, resultState: MutableState<ByteArray?>) {
    val bytes = resultState.value ?: return
    writeBytes(context, uri, bytes)
}
