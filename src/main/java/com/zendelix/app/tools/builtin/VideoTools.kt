/*
 * Backs four Compose video screens: frame grabbing, cover extraction, audio export and GIF
 * creation. Each screen keeps its state in remembered holders, and picking a video resets that
 * state and enables the action buttons. A button sets busy, launches a coroutine that does the
 * media work on Dispatchers.IO, then writes back the result, busy and a message; while busy the
 * screen shows a spinner and hides the message. Frames come from MediaMetadataRetriever through
 * withRetriever, which always releases it and swallows errors, so a failure shows up as a null or
 * empty result. Audio is copied sample by sample into an MP4 cache file that is read back into
 * memory and then deleted.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 提取音频。结果写入 [result]；无音轨或失败时 message 说明。 */
internal suspend fun runAudioExtraction(
    context: Context,
    uri: Uri,
    result: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Runs the copy on the IO dispatcher; null and an empty array both count as failure in the
    // message below.
    val bytes = withContext(Dispatchers.IO) { extractAudio(context, uri) }
    result.value = bytes
    // Busy is cleared before the message is set, and the screen only shows the message once busy
    // is false.
    busy.value = false
    message.value = if (bytes != null && bytes.isNotEmpty())
        "提取完成，大小 ${formatBytes(bytes.size)}"
    else "该视频没有音轨或提取失败"
}

internal suspend fun saveAudio(
    result: MutableState<ByteArray?>,
    context: Context,
    uri: Uri,
    message: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        // If no audio was extracted, nothing is written, but the saved message below is still set.
        result.value?.let { writeBytes(context, uri, it) }
    }
    message.value = "音频已保存"
}

/** 提取视频封面（首帧），结果写入 [cover] 供预览确认。 */
internal suspend fun runCoverExtraction(
    uri: Uri,
    context: Context,
    busy: MutableState<Boolean>,
    cover: MutableState<Bitmap?>,
    message: MutableState<String>,
) {
    val bmp = withContext(Dispatchers.IO) {
        var b: Bitmap? = null
        // The Bitmap is passed out through a captured var because withRetriever's block returns
        // Unit; it stays null if opening or decoding fails.
        withRetriever(uri, context) { r -> b = r.frameAt(0L) }
        b
    }
    busy.value = false
    cover.value = bmp
    message.value = if (bmp != null) "封面已提取，确认后保存" else "提取失败"
}

/** 在 IO 线程按时间点 [ms] 取一帧。 */
internal suspend fun frameBitmap(uri: Uri, context: Context, ms: Long): Bitmap? =
    withContext(Dispatchers.IO) {
        var b: Bitmap? = null
        // ms is in milliseconds; frameAt turns it into microseconds and snaps to the nearest sync
        // frame, so nearby times can give the same image.
        withRetriever(uri, context) { r -> b = r.frameAt(ms) }
        b
    }

/**
 * Reads selected.value inside the composable so the count in the label recomposes whenever the
 * selection changes.
 */
@Composable
internal fun RowScope.SaveSelectedLabel(selected: MutableState<Set<Int>>) {
    Text("保存所选（${selected.value.size}）")
}


/* 视频工具：抽帧、提取封面、提取音频、GIF 合成。
 * 用 MediaMetadataRetriever 取帧；抽帧支持预览+多选保存；音频流免重编码直拷。 */

@Composable
fun VideoFramesTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    var seconds by remember { mutableStateOf("1.0") }
    var count by remember { mutableIntStateOf(6) }
    var durationMs by remember { mutableStateOf(0L) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var singleFrame by remember { mutableStateOf<Bitmap?>(null) }
    var bitmaps by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    // Kept as a MutableState object rather than a delegate so SaveSelectedLabel can take the
    // holder itself.
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }

    val pick = rememberFilePickLauncher(arrayOf("video/*")) { picked ->
        uri = picked; message = null; singleFrame = null; bitmaps = emptyList(); selected.value = emptySet()
        scope.launch {
            // 读取视频时长，用于显示时长和均匀抽帧
            durationMs = withContext(Dispatchers.IO) {
                var total = 0L
                runCatching {
                    withRetriever(picked, context) { retriever ->
                        total = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    }
                }
                total
            }
        }
    }

    ToolContent(modifier) {
        ToolHint("按时间点抓取单帧，或把整段视频均匀抽成多张截图，确认后保存。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择视频") }
        if (durationMs > 0) {
            // Example: 12345 ms is shown as "12.3".
            ToolHint("视频时长约 ${"%.1f".format(durationMs / 1000f)} 秒")
        }
        OutlinedButton(onClick = { seconds = "0.0" }, modifier = Modifier.fillMaxWidth(),
            enabled = uri != null) { Text("从开头抓取") }
        ToolTextField(seconds, { seconds = it }, "抓取时间（秒）", singleLine = true)

        // Both grab buttons are disabled until a video is picked and while a job is running, so
        // two jobs never overlap.
        val ok = uri != null && !busy
        Button(onClick = {
            val u = uri ?: return@Button
            val ms = ((seconds.toFloatOrNull() ?: 0f) * 1000).toLong()
            busy = true; message = null; singleFrame = null
            scope.launch {
                val frame = frameBitmap(u, context, ms)
                singleFrame = frame
                busy = false
                if (frame == null) message = "抓取失败"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("抓取单帧") }

        if (durationMs > 0) {
            ToolLabel("均匀抽帧：$count 张")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf(3, 6, 9, 12).forEach { n ->
                    FilterChip(selected = count == n, onClick = { count = n }, label = { Text("$n") })
                }
            }
            Button(onClick = {
                val u = uri ?: return@Button
                busy = true; message = null; bitmaps = emptyList()
                scope.launch {
                    // Count and duration are copied before switching to IO so a chip tapped
                    // mid-run does not change the loop.
                    val n = count
                    val total = durationMs
                    val all = withContext(Dispatchers.IO) {
                        val result = mutableListOf<Bitmap>()
                        runCatching {
                            withRetriever(u, context) { retriever ->
                                for (i in 0 until n) {
                                    // Spreads n frames over the interior of the video, skipping
                                    // both ends: with n = 6 and 14000 ms the times are 2000, 4000
                                    // … 12000 ms. total is a Long, so the product cannot overflow
                                    // Int. Frames that fail to decode are just left out.
                                    retriever.frameAt((i + 1) * total / (n + 1))?.let { result.add(it) }
                                }
                            }
                        }
                        result.toList()
                    }
                    bitmaps = all
                    selected.value = all.indices.toSet() // 默认全选
                    busy = false
                    // Null rather than an empty string marks "no message" in this screen.
                    message = if (all.isEmpty()) "抽帧失败" else null
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("开始抽帧") }
        }

        if (busy) CircularProgressIndicator()
        if (!busy && !message.isNullOrBlank()) Text(message!!, style = MaterialTheme.typography.bodyMedium)
        singleFrame?.let { bmp ->
            ResultImagePreview(bmp)
            Button(onClick = {
                val ok2 = saveBitmapToGallery(context, bmp, "frame_${System.currentTimeMillis()}.jpg") != null
                message = if (ok2) "截图已保存到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth()) { Text("保存到相册") }
        }
        if (bitmaps.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("已选 ${selected.value.size}/${bitmaps.size}", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = { selected.value = bitmaps.indices.toSet() }) { Text("全选") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { selected.value = emptySet() }) { Text("清空") }
            }
            // Tapping a tile toggles its index in or out of the set.
            SelectableImageGrid(bitmaps, selected.value, { i -> selected.value = if (i in selected.value) selected.value - i else selected.value + i })
            Button(onClick = {
                val chosen = bitmaps.filterIndexed { i, _ -> i in selected.value }
                if (chosen.isEmpty()) return@Button
                val n = saveBitmapsToGallery(context, chosen, "frame_${System.currentTimeMillis()}")
                message = if (n > 0) "已保存 $n 张截图到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth(), enabled = selected.value.isNotEmpty()) { SaveSelectedLabel(selected) }
        }
    }
}

@Composable
fun VideoCoverTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("video/*")) { picked ->
        uri = picked; message.value = ""; bitmap.value = null
    }

    ToolContent(modifier) {
        ToolHint("提取视频首帧作为封面图，确认后保存到相册。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择视频") }
        val ok = uri != null && !busy.value
        // The holders themselves are passed to runCoverExtraction, which sets busy, cover and
        // message when it finishes.
        Button(onClick = {
            val u = uri ?: return@Button
            busy.value = true; message.value = ""; bitmap.value = null
            scope.launch { runCoverExtraction(u, context, busy, bitmap, message) }
        }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("提取封面") }
        if (busy.value) CircularProgressIndicator()
        if (!busy.value && message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodyMedium)
        bitmap.value?.let { bmp ->
            ResultImagePreview(bmp)
            Button(onClick = {
                val ok2 = saveBitmapToGallery(context, bmp, "cover_${System.currentTimeMillis()}.jpg") != null
                message.value = if (ok2) "封面已保存到相册" else "保存失败"
            }, modifier = Modifier.fillMaxWidth()) { Text("保存到相册") }
        }
    }
}

@Composable
fun VideoAudioTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val audio = remember { mutableStateOf<ByteArray?>(null) }

    val pick = rememberFilePickLauncher(arrayOf("video/*")) { picked ->
        uri = picked; audio.value = null; message.value = ""
    }
    val save = rememberSaveLauncher("audio/mp4") { dest ->
        scope.launch { saveAudio(audio, context, dest, message) }
    }

    ToolContent(modifier) {
        ToolHint("直接把视频音轨导出为 M4A，不重新编码、无损。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择视频") }
        val ok = uri != null && !busy.value
        Button(onClick = {
            val u = uri ?: return@Button
            busy.value = true; message.value = ""
            scope.launch { runAudioExtraction(context, u, audio, busy, message) }
        }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("提取音频") }
        if (busy.value) CircularProgressIndicator()
        if (!busy.value && message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodyMedium)
        if (audio.value != null) {
            OutlinedButton(onClick = {
                save("${queryDisplayName(context, uri!!).substringBeforeLast('.')}.m4a")
            }, modifier = Modifier.fillMaxWidth()) { Text("保存音频") }
        }
    }
}

@Composable
fun VideoToGifTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uri by remember { mutableStateOf<Uri?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val gifBytes = remember { mutableStateOf<ByteArray?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    // Int state holders are passed whole to the generation call, which reads their current values.
    val fps = remember { mutableIntStateOf(8) }
    val seconds = remember { mutableIntStateOf(5) }

    val pick = rememberFilePickLauncher(arrayOf("video/*")) { picked ->
        uri = picked; gifBytes.value = null; preview.value = null; message.value = ""
    }
    val save = rememberSaveLauncher("image/gif") { dest ->
        scope.launch { saveVideoToGif(context, dest, gifBytes, message) }
    }

    ToolContent(modifier) {
        ToolHint("从视频开头截取片段转为动图，帧率越高越流畅、体积越大。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) { Text("选择视频") }
        ToolLabel("帧率：${fps.intValue} fps")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(6, 8, 12, 15).forEach { f ->
                FilterChip(selected = fps.intValue == f, onClick = { fps.intValue = f }, label = { Text("$f") })
            }
        }
        ToolLabel("截取时长：${seconds.intValue} 秒")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf(3, 5, 8, 10).forEach { s ->
                FilterChip(selected = seconds.intValue == s, onClick = { seconds.intValue = s }, label = { Text("$s") })
            }
        }
        val ok = uri != null && !busy.value
        Button(onClick = {
            val u = uri ?: return@Button
            busy.value = true; message.value = ""; gifBytes.value = null; preview.value = null
            scope.launch { generateVideoToGif(context, u, fps, seconds, gifBytes, preview, busy, message) }
        }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("生成 GIF") }
        if (busy.value) CircularProgressIndicator()
        if (!busy.value && message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodyMedium)
        preview.value?.let { ResultImagePreview(it) }
        if (gifBytes.value != null) {
            // Timestamped so each save suggests a new file name.
            OutlinedButton(onClick = { save("zendelix_${System.currentTimeMillis()}.gif") }, modifier = Modifier.fillMaxWidth()) { Text("保存 GIF") }
        }
    }
}

// —— 取帧实现 ——

private fun MediaMetadataRetriever.frameAt(ms: Long): Bitmap? =
    getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

// 打开 MediaMetadataRetriever 执行 block；用完自动 release。
private fun withRetriever(
    uri: Uri,
    context: Context,
    block: (MediaMetadataRetriever) -> Unit
) {
    // Created per call and released in finally, so no retriever outlives a single block.
    val retriever = MediaMetadataRetriever()
    try {
        // setDataSource throws for an unreadable URI; the catch below turns that into an unset
        // result.
        retriever.setDataSource(context, uri)
        block(retriever)
    } catch (_: Throwable) {
        // A video that can't be opened or read leaves the block's result unset; the caller reports that.
    } finally {
        // Wrapped so an error from release cannot replace the block's outcome.
        runCatching { retriever.release() }
    }
}

/**
 * Reads both state values once at call time; later chip changes do not affect a GIF being built.
 */
internal fun createGif(context: Context, uri: Uri, fps: MutableIntState, maxSeconds: MutableIntState): GifResult? =
    buildGif(context, uri, fps.intValue, maxSeconds.intValue)

private fun buildGif(context: Context, uri: Uri, fps: Int, maxSeconds: Int): GifResult? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // A missing duration gives 0, which makes spanMs 0 and ends early with null.
        val total = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        // Caps the clip at the chosen length: a 20 s video with 5 s chosen gives 5000 ms; a 3 s
        // video stays 3000 ms.
        val spanMs = minOf(total, maxSeconds * 1000L)
        if (spanMs <= 0) return null
        // The first frame sets the output size and is kept for the preview; the loop below fetches
        // time 0 again as its own first frame.
        val first = retriever.frameAt(0) ?: return null
        // Width is kept between 64 and 360 and height follows the aspect ratio: 1920×1080 gives
        // 360×202, and a 40 px wide video goes up to 64.
        val w = first.width.coerceAtMost(360).coerceAtLeast(64)
        val h = (first.height.toFloat() * w / first.width).toInt().coerceAtLeast(1)
        // At 8 fps the step is 125 ms, so a 5000 ms span samples t = 0, 125 … 4875, that is 40
        // frames.
        val stepMs = (1000L / fps).coerceAtLeast(1)
        // The third argument is 100 / fps, at least 2: 8 fps gives 12, 15 fps gives 6, 6 fps gives
        // 16.
        val encoder = GifEncoder(w, h, (100 / fps).coerceAtLeast(2))
        var t = 0L
        var count = 0
        // Stops at 120 frames: 15 fps over 10 s uses a 66 ms step and would reach 152 samples, so
        // it ends at 120. Only frames that decode count toward the limit.
        while (t < spanMs && count < 120) {
            retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let {
                encoder.addFrame(it); count++
            }
            t += stepMs
        }
        // Returns null when no frame decoded, even though the video opened.
        if (count == 0) null else GifResult(encoder.finish(), first)
    } catch (_: Throwable) {
        // A video that can't be opened or read gives no GIF, like one with no frames.
        null
    } finally {
        runCatching { retriever.release() }
    }
}

// 用 MediaExtractor 找到音轨，封装成 M4A（音频流原样直出，不重新编码）。
private fun extractAudio(context: Context, uri: Uri): ByteArray? {
    val extractor = MediaExtractor()
    // The timestamp keeps concurrent or repeated runs from sharing one cache file.
    val tmp = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
    var muxer: MediaMuxer? = null
    return try {
        extractor.setDataSource(context, uri, null)
        var trackIndex = -1
        var format: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            // Tracks with no MIME type are skipped; the first audio track found is used and any
            // others are ignored.
            val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) { trackIndex = i; format = f; break }
        }
        // A video with no audio track returns null before any file or muxer is created.
        if (trackIndex < 0 || format == null) return null
        extractor.selectTrack(trackIndex)

        muxer = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The source format is handed to the muxer unchanged, so samples are written as is without
        // decoding.
        val outTrack = muxer.addTrack(format)
        // The muxer only accepts samples after start, and tracks must be added before it.
        muxer.start()

        // KEY_MAX_INPUT_SIZE, if the track reports it, is the largest sample size; otherwise 1 MiB
        // is used.
        val buffer = ByteBuffer.allocate(
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else 1024 * 1024
        )
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            // readSampleData returns a negative size once no samples are left.
            if (size < 0) break
            info.offset = 0
            info.size = size
            info.presentationTimeUs = extractor.sampleTime
            // Sample time and flags are copied from the extractor so timing and sync markers
            // survive in the output.
            info.flags = extractor.sampleFlags
            muxer.writeSampleData(outTrack, buffer, info)
            extractor.advance()
        }
        // stop finishes the MP4 container; reading the file before this would give an incomplete
        // file.
        muxer.stop()
        // Reads the whole file into memory; the finally block then deletes the cache file on
        // success and on failure alike.
        tmp.readBytes()
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { extractor.release() }
        // muxer is still null if the failure happened before it was created.
        runCatching { muxer?.release() }
        runCatching { tmp.delete() }
    }
}
