/*
 * Cuts one image into a 3×3 grid of tiles on the IO dispatcher, then publishes the tiles, selects
 * all of them, clears the busy flag and sets a status message. If decoding returns null, the tile
 * list comes back empty and the failure message is shown.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadImageGridTiles(
    context: Context,
    uri: Uri,
    tiles: MutableState<List<Bitmap>>,
    selected: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    val cut = withContext(Dispatchers.IO) {
        val bytes = readBytes(context, uri)
        val src = decodeSampled(bytes, 2560)
            ?.let { applyOrientation(it, exifOrientation(bytes)) }
            ?: return@withContext emptyList()
        // Integer division drops leftover pixels: a 1000×700 source gives 333×233 tiles, so the
        // last pixel column and row go unused.
        val tw = src.width / 3
        val th = src.height / 3
        (0 until 9).map { i -> Bitmap.createBitmap(src, (i % 3) * tw, (i / 3) * th, tw, th) }
    }
    tiles.value = cut
    // Every tile starts selected; an empty result gives an empty set.
    selected.value = cut.indices.toSet()
    busy.value = false
    message.value = if (cut.isNotEmpty()) "已生成 9 张切片，勾选后保存" else "切图失败"
}
