package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/* 图片工具：压缩、格式转换、文字水印、九宫格切图、长图拼接、取色。全部在本地用 Bitmap 处理。 */

// Decodes [uri] upright, at most [maxSide] on the longer side.
private fun loadUpright(context: Context, uri: Uri, maxSide: Int): Bitmap? {
    val bytes = readBytes(context, uri)
    return decodeSampled(bytes, maxSide)?.let { applyOrientation(it, exifOrientation(bytes)) }
}

private fun Bitmap.encode(format: Bitmap.CompressFormat, quality: Int): ByteArray =
    ByteArrayOutputStream().also { compress(format, quality, it) }.toByteArray()

@Composable
fun ImageCompressTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    var quality by remember { mutableIntStateOf(70) }
    var sourceSize by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<ByteArray?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("image/*")) { picked ->
        uri = picked; result = null; message = null
    }
    val save = rememberSaveLauncher("image/jpeg") { dest ->
        scope.launch {
            val ok = withContext(Dispatchers.IO) { result?.let { writeBytes(context, dest, it) } ?: false }
            message = if (ok) "已保存" else "保存失败"
        }
    }

    ToolContent(modifier) {
        ToolHint("按指定质量重新编码为 JPG，质量越低体积越小。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择图片") }
        ToolLabel("压缩质量：$quality")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(30, 50, 70, 90).forEach { q ->
                FilterChip(selected = quality == q, onClick = { quality = q; result = null }, label = { Text("$q") })
            }
        }
        Button(onClick = {
            val u = uri ?: return@Button
            busy = true; message = null; result = null
            scope.launch {
                val q = quality
                val (inSize, out) = withContext(Dispatchers.IO) {
                    val bytes = readBytes(context, u)
                    bytes.size to decodeSampled(bytes, 4096)?.let { applyOrientation(it, exifOrientation(bytes)) }
                        ?.encode(Bitmap.CompressFormat.JPEG, q)
                }
                sourceSize = inSize
                result = out
                busy = false
                if (out == null) message = "压缩失败"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = uri != null && !busy) { Text("开始压缩") }
        if (busy) CircularProgressIndicator()
        result?.let { bytes ->
            ToolResultRow("原图大小", formatBytes(sourceSize))
            ToolResultRow("压缩后", formatBytes(bytes.size))
            OutlinedButton(onClick = {
                save("${queryDisplayName(context, uri!!).substringBeforeLast('.')}_q$quality.jpg")
            }, modifier = Modifier.fillMaxWidth()) { Text("保存图片") }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun ImageConvertTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    val target = remember { mutableStateOf("png") }
    val result = remember { mutableStateOf<ByteArray?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val mime = "image/" + if (target.value == "jpg") "jpeg" else target.value

    val pick = rememberFilePickLauncher(arrayOf("image/*")) { picked ->
        uri = picked; result.value = null; message.value = null
    }
    val save = rememberSaveLauncher(mime) { dest ->
        scope.launch { saveImageConvertResult(result, context, dest, message) }
    }

    ToolContent(modifier) {
        ToolHint("在 JPG / PNG / WEBP 之间转换图片格式。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择图片") }
        uri?.let { ToolResultRow("已选", queryDisplayName(context, it)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("jpg", "png", "webp").forEach { f ->
                FilterChip(selected = target.value == f, onClick = { target.value = f; result.value = null },
                    label = { Text(f.uppercase()) })
            }
        }
        Button(onClick = {
            val u = uri ?: return@Button
            busy = true; message.value = null; result.value = null
            scope.launch {
                val f = target.value
                val format = when (f) {
                    "jpg" -> Bitmap.CompressFormat.JPEG
                    "png" -> Bitmap.CompressFormat.PNG
                    else -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                }
                val out = withContext(Dispatchers.IO) { loadUpright(context, u, 4096)?.encode(format, 95) }
                result.value = out
                busy = false
                message.value = if (out == null) "转换失败" else "转换完成，大小 ${formatBytes(out.size)}，确认后保存"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = uri != null && !busy) { ImageConvertButtonText(target) }
        if (busy) CircularProgressIndicator()
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (result.value != null) {
            OutlinedButton(onClick = {
                save("${queryDisplayName(context, uri!!).substringBeforeLast('.')}.${target.value}")
            }, modifier = Modifier.fillMaxWidth()) { Text("保存图片") }
        }
    }
}

// Draws [text] at the bottom-right corner of a copy of [src], sized to the image width.
private fun drawWatermark(src: Bitmap, text: String): Bitmap {
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.WHITE
        alpha = 220
        textSize = out.width / 16f
        setShadowLayer(3f, 1f, 1f, AndroidColor.BLACK)
    }
    val margin = out.width / 32f
    Canvas(out).drawText(text, out.width - paint.measureText(text) - margin, out.height - margin, paint)
    return out
}

@Composable
fun ImageWatermarkTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    var text by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("image/*")) { picked ->
        uri = picked; result = null; message = null
    }

    ToolContent(modifier) {
        ToolHint("在图片右下角加上文字水印，确认后保存到相册。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择图片") }
        ToolTextField(text, { text = it }, "水印文字", singleLine = true)
        Button(onClick = {
            val u = uri ?: return@Button
            busy = true; message = null; result = null
            scope.launch {
                val t = text.trim()
                val out = withContext(Dispatchers.IO) { loadUpright(context, u, 2560)?.let { drawWatermark(it, t) } }
                result = out
                busy = false
                if (out == null) message = "处理失败"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = uri != null && text.isNotBlank() && !busy) { Text("添加水印") }
        if (busy) CircularProgressIndicator()
        result?.let { bmp ->
            ResultImagePreview(bmp)
            Button(onClick = {
                val ok = saveBitmapToGallery(context, bmp, "watermark_${System.currentTimeMillis()}.jpg") != null
                message = if (ok) "已保存到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth()) { Text("保存到相册") }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun ImageGridTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tiles = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("image/*")) { picked ->
        tiles.value = emptyList(); selected.value = emptySet(); busy.value = true; message.value = null
        scope.launch { loadImageGridTiles(context, picked, tiles, selected, busy, message) }
    }

    ToolContent(modifier) {
        ToolHint("把一张图片等分切成 3×3 九张，勾选后保存到相册。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("选择图片") }
        if (busy.value) CircularProgressIndicator()
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        if (tiles.value.isNotEmpty()) {
            SelectableImageGrid(tiles.value, selected.value, { i ->
                selected.value = if (i in selected.value) selected.value - i else selected.value + i
            })
            Button(onClick = {
                val chosen = tiles.value.filterIndexed { i, _ -> i in selected.value }
                val n = saveBitmapsToGallery(context, chosen, "grid_${System.currentTimeMillis()}")
                message.value = if (n > 0) "已保存 $n 张切片到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth(), enabled = selected.value.isNotEmpty()) { ImageGridSaveText(selected) }
        }
    }
}

@Composable
fun ImageStitchTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picked = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var result by remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    val pick = rememberMultiFilePickLauncher(arrayOf("image/*")) { uris ->
        picked.value = uris; result = null; message = null
    }

    ToolContent(modifier) {
        ToolHint("按选择顺序把多张图片从上到下拼成长图，宽度统一为最宽的一张。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { ImageStitchPickedText(picked) }
        Button(onClick = {
            busy = true; message = null; result = null
            scope.launch {
                val out = withContext(Dispatchers.IO) { stitchPickedImages(picked, context) }
                result = out
                busy = false
                if (out == null) message = "拼接失败"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = picked.value.isNotEmpty() && !busy) { Text("开始拼接") }
        if (busy) CircularProgressIndicator()
        result?.let { bmp ->
            ResultImagePreview(bmp)
            Button(onClick = {
                val ok = saveBitmapToGallery(context, bmp, "stitch_${System.currentTimeMillis()}.jpg") != null
                message = if (ok) "长图已保存到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth()) { Text("保存到相册") }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Maps [position] (in the shown image, whose size is [size]) to a bitmap pixel, clamped to the
 * bitmap, and stores its colour and, in bitmap coordinates, the marker.
 */
internal fun imageColorToolSampleAt(
    bitmap: MutableState<Bitmap?>,
    size: MutableState<IntSize>,
    pickedColor: MutableState<Int>,
    marker: MutableState<Offset>,
    position: Offset,
) {
    val bmp = bitmap.value ?: return
    val x = (position.x * bmp.width / size.value.width).toInt().coerceIn(0, bmp.width - 1)
    val y = (position.y * bmp.height / size.value.height).toInt().coerceIn(0, bmp.height - 1)
    pickedColor.value = bmp.getPixel(x, y)
    marker.value = Offset(x.toFloat(), y.toFloat())
}

@Composable
internal fun CopyButtonContent() {
    Icon(Icons.Default.ContentCopy, null); Spacer(Modifier.width(6.dp)); Text("复制")
}

@Composable
fun ImageColorTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val pickedColor = remember { mutableStateOf(0) }
    val marker = remember { mutableStateOf(Offset.Zero) }
    val message = remember { mutableStateOf<String?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("image/*"), ColorPickImageLoader(scope, bitmap, size, pickedColor, context, marker))

    ToolContent(modifier) {
        ToolHint("选择图片后点按或拖动，读取该处像素的颜色。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择图片") }
        bitmap.value?.let { bmp ->
            // Keyed on the bitmap so a new image reports its shown size again.
            key(bmp) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "取色图片",
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height)
                        .onSizeChanged { size.value = it }
                        .pointerInput(bmp) { awaitColorPicks(bitmap, size, pickedColor, marker) }
                        .drawWithContent {
                            drawContent()
                            val m = marker.value
                            val c = Offset(m.x * this.size.width / bmp.width, m.y * this.size.height / bmp.height)
                            drawCircle(Color.White, 10.dp.toPx(), c, style = Stroke(3.dp.toPx()))
                            drawCircle(Color.Black, 11.5.dp.toPx(), c, style = Stroke(1.dp.toPx()))
                        },
                )
            }
            val color = pickedColor.value
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()) {
                ImageColorToolRow(color, "#%06X".format(color and 0xFFFFFF), clipboard, message)
            }
            message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
