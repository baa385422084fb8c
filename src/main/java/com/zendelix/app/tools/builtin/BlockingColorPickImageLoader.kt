package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

class BlockingColorPickImageLoader(
    private val context: Context,
    private val bitmap: MutableState<Bitmap?>,
    private val size: MutableState<IntSize>,
    private val pickedColor: MutableState<Int>,
    private val marker: MutableState<Offset>
) : (Uri?) -> Unit {
  override fun invoke(uri: Uri?) {
    if (uri == null) return
    // Unlike ColorPickImageLoader, this reads and decodes on the calling thread. A null uri or decode
    // returns early and keeps the previous state.
    val bytes = readBytes(context, uri)
    val loaded = decodeSampled(bytes, 1600)?.let { bitmap ->
        applyOrientation(bitmap, exifOrientation(bytes))
    } ?: return
    bitmap.value = loaded
    // Size is taken after applyOrientation, so it matches the stored bitmap.
    size.value = IntSize(loaded.width, loaded.height)
    pickedColor.value = loaded.getPixel(loaded.width / 2, loaded.height / 2)
    marker.value = Offset(loaded.width / 2f, loaded.height / 2f)
  }
}
