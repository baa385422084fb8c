/*
 * Exercises the video tools (GIF, audio extraction, frame grabbing, cover) through the UI, using
 * Robolectric's MediaMetadataRetriever and MediaExtractor shadows. These serve fake videos that
 * video() registers under content Uris. Output streams registered on the ShadowContentResolver
 * capture whatever the app writes. Each test picks a video, runs a tool, waits for status texts
 * and then inspects the captured bytes: the GIF header and block structure, the extracted audio
 * bytes, and the decoded gallery images together with the display names from the recorded inserts.
 * NATIVE graphics mode gives bitmaps real pixel data, so pixels can be read back after encoding
 * and decoding.
 */
package com.zendelix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream

/** J15: video to GIF, audio extraction, frames and cover, each from the tools tab over the host's media shadows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoToolsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so the context and its shadow resolver are fetched again on each use
     * rather than captured when the test object is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val resolver get() = shadowOf(context.contentResolver)

    @Test
    fun gifHoldsTheSampledFramesAndIsSaved() {
        // 1 s of video at the default 8 fps: frames are taken every 125 ms; 875 ms has no frame and is skipped.
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW, Color.CYAN)
        // Seven frames sit at 0, 125, …, 750 ms. Keys are milliseconds here; video() converts them
        // to microseconds for the shadow.
        val video = video("clip.mp4", durationMs = 1000, frames = colors.mapIndexed { i, c -> i * 125L to frame(80, 60, c) }.toMap())
        rule.openTool("视频转 GIF")
        rule.onNodeWithText("选择视频").performClick()
        rule.answer(video)
        rule.onNodeWithText("生成 GIF").performClick()
        rule.waitForText("保存 GIF")
        rule.onNodeWithText("GIF 生成完成", substring = true).assertExists()
        // The stream is registered for OUT before save is pressed, so the app's write to that Uri
        // lands in out.
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(OUT, it) }
        rule.onNodeWithText("保存 GIF").performScrollTo().performClick()
        rule.answer(OUT)
        rule.waitForText("GIF 已保存")

        val gif = out.toByteArray()
        assertEquals("GIF89a", String(gif, 0, 6, Charsets.US_ASCII))
        // The logical screen width and height are read as little-endian 16-bit values from bytes
        // 6–7 and 8–9; for example, 80 is stored as 0x50 0x00.
        assertEquals(80 to 60, (gif[6].toInt() and 0xFF or (gif[7].toInt() and 0xFF shl 8)) to (gif[8].toInt() and 0xFF or (gif[9].toInt() and 0xFF shl 8)))
        // Seven image descriptors are expected, one per sampled time that has a frame; the eighth
        // sample time has none.
        assertEquals(colors.size, gifFrameCount(gif))
        // BitmapFactory decodes the first image, whose centre pixel must be the red frame taken at
        // 0 ms.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(gif, 0, gif.size).getPixel(40, 30))
    }

    @Test
    fun audioTrackIsCopiedOutAndAVideoWithoutOneIsReported() {
        // 3000 bytes is 3000 / 1024 ≈ 2.93 KB, which matches the "2.9 KB" status text below.
        val samples = ByteArray(3000) { (it * 7).toByte() }
        // The video track is listed first, so the app has to pick the audio track by its format,
        // not by index 0.
        val video = video("talk.mp4", durationMs = 1000, tracks = listOf(
            MediaFormat.createVideoFormat("video/avc", 80, 60) to ByteArray(500),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2) to samples,
        ))
        val silent = video("silent.mp4", durationMs = 1000, tracks = listOf(MediaFormat.createVideoFormat("video/avc", 80, 60) to ByteArray(500)))
        rule.openTool("提取音频")
        rule.onNodeWithText("选择视频").performClick()
        rule.answer(video)
        rule.onNode(hasText("提取音频") and hasClickAction()).performClick()
        rule.waitForText("提取完成，大小 2.9 KB")
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(OUT, it) }
        rule.onNodeWithText("保存音频").performClick()
        rule.answer(OUT)
        rule.waitForText("音频已保存")
        // The saved bytes must equal the registered samples exactly, with nothing added before or
        // after them.
        assertArrayEquals(samples, out.toByteArray())

        // A second pick on the same screen checks that a video with only a video track is reported
        // and that the earlier result is cleared.
        rule.onNodeWithText("选择视频").performClick()
        rule.answer(silent)
        rule.onNode(hasText("提取音频") and hasClickAction()).performClick()
        rule.waitForText("该视频没有音轨或提取失败")
        // The save button must be gone, so the successful result from the first video cannot be
        // saved after the failure.
        rule.onNodeWithText("保存音频").assertDoesNotExist()
    }

    @Test
    fun evenlySpacedFramesAndTheCoverAreSavedToTheGallery() {
        // Six frames of a 1 s video sit at (i + 1) * 1000 / 7 ms.
        val times = (1..6).map { it * 1000L / 7 }
        // Only the 0 ms frame is red and the others are green, which lets the test tell the cover
        // apart from the grabbed frames.
        val video = video("trip.mp4", durationMs = 1000, frames = (times.map { it to frame(64, 48, Color.GREEN) } + (0L to frame(64, 48, Color.RED))).toMap())
        // Seven image Uris ending /1 to /7 are registered; the test expects the six frames and
        // then the cover to be written to them in that order.
        val gallery = (1..7).map { i -> ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$i"), it) } }

        rule.openTool("视频取帧")
        rule.onNodeWithText("选择视频").performClick()
        rule.answer(video)
        rule.waitForText("开始抽帧")
        rule.onNodeWithText("开始抽帧").performScrollTo().performClick()
        rule.waitForText("保存所选（6）")
        rule.onNodeWithText("保存所选（6）").performScrollTo().performClick()
        rule.waitForText("已保存 6 张截图到相册")
        rule.back()

        rule.openTool("视频封面")
        rule.onNodeWithText("选择视频").performClick()
        rule.answer(video)
        rule.onNodeWithText("提取封面").performScrollTo().performClick()
        rule.waitForText("封面已提取，确认后保存")
        rule.onNodeWithText("保存到相册").performScrollTo().performClick()
        rule.waitForText("封面已保存到相册")

        val saved = gallery.map { BitmapFactory.decodeByteArray(it.toByteArray(), 0, it.size()) }
        // The images are compared with isClose rather than exact equality, because they are
        // decoded from compressed output; the width check confirms they keep the 64 px source
        // size.
        assertTrue(saved.take(6).all { it.width == 64 && isClose(Color.GREEN, it.getPixel(32, 24)) })
        assertTrue(isClose(Color.RED, saved[6].getPixel(32, 24)))
        val names = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }
        // Names must end _1.jpg to _6.jpg in insert order; the failure message prints the whole
        // list.
        assertTrue(names.toString(), names.take(6).withIndex().all { (i, n) -> n.startsWith("frame_") && n.endsWith("_${i + 1}.jpg") })
        assertTrue(names[6].startsWith("cover_"))
    }

    /** A content Uri whose video the host's retriever and extractor know: its duration, frames (ms) and tracks. */
    private fun video(
        name: String,
        durationMs: Long,
        frames: Map<Long, Bitmap> = emptyMap(),
        tracks: List<Pair<MediaFormat, ByteArray>> = emptyList(),
    ): Uri {
        val uri = Uri.parse("content://com.zendelix.test/$name")
        // The shadows key their data by this DataSource, so the app must open exactly this Uri for
        // the registered duration, frames and tracks to be found.
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        // addFrame takes the time in microseconds, so 125 ms is registered as 125000.
        frames.forEach { (ms, bmp) -> ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, bmp) }
        tracks.forEach { (format, data) -> ShadowMediaExtractor.addTrack(source, format, data) }
        return uri
    }

    /**
     * eraseColor fills every pixel, so any sampled point of the frame has this colour.
     */
    private fun frame(w: Int, h: Int, color: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Walks the GIF's blocks after the 256-colour table and counts the image descriptors. */
    private fun gifFrameCount(gif: ByteArray): Int {
        // The 6-byte signature and the 7-byte screen descriptor take 13 bytes, and a 256-entry
        // table of 3 bytes each takes 768 more, so blocks start at byte 781.
        var pos = 13 + 256 * 3
        var frames = 0
        // A sub-block chain is a sequence of length-prefixed chunks that ends at a zero length
        // byte; the final pos++ steps past that terminator.
        fun skipSubBlocks() { while (gif[pos].toInt() and 0xFF != 0) pos += (gif[pos].toInt() and 0xFF) + 1; pos++ }
        while (true) {
            when (gif[pos].toInt() and 0xFF) {
                // An extension block is the 0x21 introducer plus one label byte, followed by its
                // sub-blocks.
                0x21 -> { pos += 2; skipSubBlocks() }
                // The image descriptor is 10 bytes and the LZW minimum code size is 1 byte,
                // followed by the data sub-blocks; a local colour table is not allowed for here.
                0x2C -> { frames++; pos += 10 + 1; skipSubBlocks() }
                // 0x3B is the GIF trailer, so the image descriptors counted up to this point are
                // the frame count.
                0x3B -> return frames
                else -> error("bad block at $pos")
            }
        }
    }

}
