/*
 * Drives each image tool and the QR generator and scanner through the Compose UI, with
 * Robolectric's native graphics so bitmaps hold real pixels. Synthetic PNGs go in as picked files
 * through the shadow content resolver. The app's output is caught in byte streams, either at OUT
 * through the create-document flow or at gallery streams registered under MediaStore image URIs.
 * Each test opens a tool with openTool, answers the picker with answer(picked(...)), then waits
 * for a label before the next step. Output streams must be registered before the app writes, so
 * they are set up before the answer that triggers the write.
 */
package com.zendelix.app

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/** J14 (the six image tools) and J21 (QR generate and scan), each from the tools tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToolsTest {
    /**
     * Touching TestSupport.backend starts the lazy backend and sets the base URL property before
     * any test's rule launches MainActivity.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the shadow resolver is read afresh on each use instead of being cached across
     * tests.
     */
    private val resolver get() = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)

    @Test
    fun compressSavesASmallerJpegAtLowQuality() {
        // The random noise is made opaque by OR-ing in Color.BLACK's alpha byte. Noise compresses
        // badly as a PNG, so a quality-30 JPEG of it should come out smaller.
        val source = png(400, 300) { _, _ -> Random.nextInt() or Color.BLACK }
        rule.openTool("图片压缩")
        rule.onNodeWithText("选择图片").performClick()
        rule.answer(picked("noise.png", source))
        rule.onNodeWithText("30").performClick()
        rule.onNodeWithText("开始压缩").performClick()
        rule.waitForText("保存图片")
        rule.onNodeWithText("保存图片").performScrollTo().performClick()
        // This is registered after the save click has started the create-document picker, but
        // before answer(OUT), because the app writes as soon as that result arrives.
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(OUT, it) }
        rule.answer(OUT)
        rule.waitForText("已保存")
        val saved = decode(out.toByteArray())
        assertEquals(400 to 300, saved.width to saved.height)
        // The message shows both sizes, so a failure tells how far the output missed.
        assertTrue("${out.size()} >= ${source.size}", out.size() < source.size)
    }

    @Test
    fun convertToWebpAsksForAWebpFileAndKeepsThePicture() {
        rule.openTool("格式转换")
        rule.onNodeWithText("选择图片").performClick()
        rule.answer(picked("green.png", png(120, 80) { _, _ -> Color.GREEN }))
        rule.onNodeWithText("WEBP").performClick()
        rule.onNodeWithText("转换为 WEBP").performClick()
        rule.waitForText("保存图片")
        rule.onNodeWithText("保存图片").performScrollTo().performClick()
        // peekNextStartedActivityForResult does not consume the started intent, so answer can
        // still take it next.
        assertEquals("image/webp", shadowOf(rule.activity).peekNextStartedActivityForResult().intent.type)
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(OUT, it) }
        rule.answer(OUT)
        rule.waitForText("已保存")
        val bytes = out.toByteArray()
        // A WebP file is a RIFF container: bytes 0–3 read RIFF, bytes 4–7 hold a size, and bytes
        // 8–11 read WEBP.
        assertEquals("WEBP", String(bytes, 8, 4))
        val saved = decode(bytes)
        assertEquals(120 to 80, saved.width to saved.height)
        // Samples the centre pixel of the 120×80 picture.
        assertClose(Color.GREEN, saved.getPixel(60, 40))
    }

    @Test
    fun watermarkDrawsTheTextInTheBottomRightCorner() {
        val gallery = gallery(1)
        rule.openTool("图片水印")
        rule.onNodeWithText("选择图片").performClick()
        rule.answer(picked("blue.png", png(320, 200) { _, _ -> Color.BLUE }))
        // The screen has one editable field, so hasSetTextAction finds the watermark text box.
        rule.onNode(hasSetTextAction()).performTextReplacement("ZENDELIX")
        rule.onNodeWithText("添加水印").performClick()
        rule.waitForText("保存到相册")
        rule.onNodeWithText("保存到相册").performScrollTo().performClick()
        rule.waitForText("已保存到相册")
        val saved = decode(gallery[0].toByteArray())
        assertEquals(320 to 200, saved.width to saved.height)
        // (20, 20) is far from the bottom-right corner, so it must keep the background blue.
        assertClose(Color.BLUE, saved.getPixel(20, 20))
        // Counts pixels in the bottom-right quarter (x 160–319, y 150–199) whose red channel is
        // above 180. Pure blue has red 0, so only drawn text can raise the count.
        val bright = (160 until 320).sumOf { x -> (150 until 200).count { y -> Color.red(saved.getPixel(x, y)) > 180 } }
        assertTrue("no watermark pixels", bright > 20)
    }

    @Test
    fun gridSavesTheChosenTilesEachAThirdOfTheSide() {
        // The nine tile colours, in row-major order from top-left.
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.BLACK, Color.GRAY)
        val gallery = gallery(9)
        rule.openTool("九宫格切图")
        rule.onNodeWithText("选择图片").performClick()
        // The image is 301 wide, so x / 100 reaches 3 at x = 300 and minOf clamps it to column 2.
        // For example, pixel (250, 150) gives row 1, column 2, which is index 5, magenta.
        rule.answer(picked("nine.png", png(301, 300) { x, y -> colors[(y / 100) * 3 + minOf(x / 100, 2)] }))
        // The save button's count reads 9 here because every tile starts out selected.
        rule.waitForText("保存所选（9）")
        // The tiles are the clickable nodes without a role; the middle one is left out.
        rule.onAllNodes(hasClickAction() and SemanticsMatcher("no role") { it.config.getOrNull(SemanticsProperties.Role) == null })[4]
            .performClick()
        // Deselecting the middle tile drops the count to 8.
        rule.onNodeWithText("保存所选（8）").performScrollTo().performClick()
        rule.waitForText("已保存 8 张切片到相册")
        val tiles = gallery.take(8).map { decode(it.toByteArray()) }
        // Every saved tile is expected to be 100 by 100, even though the source is one column
        // wider than it is tall.
        tiles.forEach { assertEquals(100 to 100, it.width to it.height) }
        // The ninth stream staying empty shows that only eight images were written.
        assertEquals(0, gallery[8].size())
        // Drops index 4 (cyan, the deselected middle tile) and matches the remaining eight
        // colours, in order, to the tiles' centre pixels.
        colors.filterIndexed { i, _ -> i != 4 }.forEachIndexed { i, c -> assertClose(c, tiles[i].getPixel(50, 50)) }
    }

    @Test
    fun stitchStacksImagesAtTheWidestWidth() {
        val gallery = gallery(1)
        rule.openTool("长图拼接")
        rule.onNodeWithText("选择图片（0）").performClick()
        // Two URIs make answer return them as ClipData, the way a multi-select picker does.
        rule.answer(picked("red.png", png(100, 50) { _, _ -> Color.RED }), picked("blue.png", png(200, 100) { _, _ -> Color.BLUE }))
        rule.onNodeWithText("选择图片（2）").assertExists()
        rule.onNodeWithText("开始拼接").performClick()
        rule.waitForText("保存到相册")
        rule.onNodeWithText("保存到相册").performScrollTo().performClick()
        rule.waitForText("长图已保存到相册")
        val saved = decode(gallery[0].toByteArray())
        // The 100×50 red image scaled to the widest width of 200 becomes 200×100. Stacked on the
        // 200×100 blue image, that gives 200×200.
        assertEquals(200 to 200, saved.width to saved.height)
        // x = 150 lies beyond the red source's original width of 100, so red there shows the image
        // was scaled rather than padded.
        assertClose(Color.RED, saved.getPixel(150, 50))
        assertClose(Color.BLUE, saved.getPixel(50, 150))
    }

    @Test
    fun colourPickReadsThePixelUnderTheTouchAndCopiesIt() {
        rule.openTool("颜色取色")
        rule.onNodeWithText("选择图片").performClick()
        // Quadrants: top-left red, top-right green, bottom-left blue, bottom-right white.
        rule.answer(picked("quad.png", png(200, 200) { x, y ->
            if (y < 100) (if (x < 100) Color.RED else Color.GREEN) else (if (x < 100) Color.BLUE else Color.WHITE)
        }))
        // Before any tap, the screen already shows #FFFFFF.
        rule.waitForText("#FFFFFF")
        // The offset is relative to the image node: a quarter across and three quarters down lands
        // in the blue quadrant.
        rule.onNodeWithContentDescription("取色图片").performTouchInput { click(percentOffset(0.25f, 0.75f)) }
        rule.waitForText("#0000FF")
        // Three quarters across and a quarter down lands in the green quadrant.
        rule.onNodeWithContentDescription("取色图片").performTouchInput { click(percentOffset(0.75f, 0.25f)) }
        rule.waitForText("#00FF00")
        rule.onNodeWithText("复制").performScrollTo().performClick()
        rule.waitForText("已复制 #00FF00")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals("#00FF00", clip?.getItemAt(0)?.text.toString())
    }

    @Test
    fun generatedQrScansBackToItsTextAndAPlainImageHasNone() {
        val gallery = gallery(1)
        // Non-ASCII text with spaces checks that the encode-and-scan round trip keeps every
        // character.
        val text = "扎登工具 二维码测试 J21"
        rule.openTool("二维码生成")
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        // Both buttons' labels are blanked in the source: generate is the first, save the second.
        rule.onAllNodes(blankButton)[0].performClick()
        rule.onNodeWithContentDescription("二维码").assertExists()
        // The save goes straight to the gallery with no picker to answer, so gallery[0] holds the
        // PNG right after the click.
        rule.onAllNodes(blankButton)[1].performScrollTo().performClick()
        val qr = gallery[0].toByteArray()
        assertEquals(512 to 512, decode(qr).let { it.width to it.height })
        // Returns to the tools tab so openTool can reach the scanner.
        rule.back()

        rule.openTool("二维码识别")
        // On the scan screen, the only unlabelled button opens the image picker.
        rule.onNode(blankButton).performClick()
        // Feeds back the exact bytes the generator saved.
        rule.answer(picked("qr.png", qr))
        rule.waitForText(text)
        rule.onNode(blankButton).performClick()
        // Two flat bands with no code in them, so the scan must find nothing.
        rule.answer(picked("plain.png", png(200, 200) { x, _ -> if (x < 100) Color.WHITE else Color.LTGRAY }))
        rule.waitForText("未识别到二维码")
        // The earlier decoded text must be replaced, not left on screen beside the failure
        // message.
        rule.onNodeWithText(text).assertDoesNotExist()
    }

    /**
     * Matches Button-role nodes that have neither text nor a content description. The indices used
     * above depend on the order in which onAllNodes returns these buttons.
     */
    private val blankButton = SemanticsMatcher("button without text") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    private fun png(w: Int, h: Int, color: (Int, Int) -> Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Index it maps to x = it % w and y = it / w. For example, with w = 120, index 250 is
        // pixel (10, 2).
        bmp.setPixels(IntArray(w * h) { color(it % w, it / w) }, 0, w, 0, 0, w, h)
        // PNG is lossless, so the quality argument of 100 has no effect on the pixels.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Catches what the app writes to the first [n] new MediaStore images. */
    private fun gallery(n: Int): List<ByteArrayOutputStream> = (1..n).map { i ->
        ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$i"), it) }
    }

    /**
     * The !! makes the test fail at once if the saved bytes are not a decodable image.
     */
    private fun decode(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!

    private fun assertClose(expected: Int, actual: Int) =
        assertTrue("expected #%06X, got #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF), isClose(expected, actual))
}
