/*
 * Reads the image bytes on the IO dispatcher and decodes them, then applies the orientation read
 * from those same bytes unless decoding yielded null.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun imageColorToolPickBitmap(context: Context, uri: Uri): Bitmap? =
    withContext(Dispatchers.IO) {
        val bytes = readBytes(context, uri)
        decodeSampled(bytes, 1600)?.let { bitmap ->
            applyOrientation(bitmap, exifOrientation(bytes))
        }
    }
