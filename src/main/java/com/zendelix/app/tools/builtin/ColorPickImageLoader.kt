/*
 * Loads a picked image on the given scope and resets the picker to it: bitmap, size, center-pixel
 * color and a marker at that center.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ColorPickImageLoader(
    private val scope: CoroutineScope,
    private val bitmap: MutableState<Bitmap?>,
    private val size: MutableState<IntSize>,
    private val pickedColor: MutableState<Int>,
    private val context: Context,
    private val marker: MutableState<Offset>
) : (Uri?) -> Unit {
  override fun invoke(uri: Uri?) {
    // Each call launches its own coroutine, and a null uri or failed decode ends it with all state
    // unchanged.
    scope.launch {
      if (uri == null) return@launch
      val source = imageColorToolPickBitmap(context, uri) ?: return@launch
      bitmap.value = source
      size.value = IntSize(source.width, source.height)
      // For width 5 and height 3, integer division samples pixel (2, 1), while the marker sits at
      // (2.5, 1.5).
      pickedColor.value = source.getPixel(source.width / 2, source.height / 2)
      marker.value = Offset(source.width / 2f, source.height / 2f)
    }
  }
}
