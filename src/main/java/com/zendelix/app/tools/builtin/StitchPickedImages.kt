/*
 * Decodes each picked image with orientation correction, scales every image to the widest width
 * while keeping its aspect ratio, and draws them top to bottom into one ARGB bitmap. Returns null
 * when no image decodes.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun stitchPickedImages(
    picked: MutableState<List<Uri>>,
    context: Context
): Bitmap? {
    // Images that fail to decode are dropped, so the output can hold fewer images than were
    // picked.
    val bitmaps = picked.value.mapNotNull {
        val bytes = readBytes(context, it)
        decodeSampled(bytes, 1600)?.let { bmp -> applyOrientation(bmp, exifOrientation(bytes)) }
    }
    if (bitmaps.isEmpty()) return null
    val w = bitmaps.maxOf { it.width }
    // 按等比缩放到统一宽度后竖向拼接
    val scaled = bitmaps.map {
        // Only narrower images are scaled up: an 800×600 image with w 1600 becomes 1600×1200, and
        // scaled heights never drop below 1.
        if (it.width != w) Bitmap.createScaledBitmap(it, w, (it.height.toFloat() * w / it.width).toInt().coerceAtLeast(1), true) else it
    }
    val h = scaled.sumOf { it.height }
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    var y = 0f
    scaled.forEach { b -> canvas.drawBitmap(b, 0f, y, null); y += b.height }
    return out
}
