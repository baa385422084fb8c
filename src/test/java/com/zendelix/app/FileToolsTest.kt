/*
 * Drives three tools from the tools tab through the Compose UI under Robolectric and checks the
 * bytes they produce, not just the screens. The upload test pulls its random bytes back through
 * the short link and decodes the QR dialog, drawn to a bitmap, back into that link. The MD5 test
 * checks the new digest's prefix, then catches the saved file in memory through the shadow content
 * resolver and fetches the shared copy. The rename test points the tool at FolderProvider, which
 * writes each created document into one temporary directory that the test then lists and reads.
 */
package com.zendelix.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random

/** J16 (file transfer), J17 (MD5 change) and J18 (batch rename), each from the tools tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileToolsTest {
    /**
     * The bare reference only evaluates TestSupport.backend, so whatever that does happens once
     * before the first test of the class.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use wraps whatever content resolver the current application context has.
     */
    private val resolver get() = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
    /**
     * Matches any text holding the backend's origin followed by "/s/", the form a short link takes
     * here; used both to wait for the link and to read it.
     */
    private val shortLink get() = hasText(TestSupport.backend.origin + "/s/", substring = true)

    @Test
    fun uploadServesTheSameBytesBackWithAQrAndAnEmptyFileIsRefused() {
        // Random bytes make the byte-for-byte comparison after the round trip meaningful.
        val bytes = Random.nextBytes(60_000)
        rule.openTool("文件中转")
        rule.onNodeWithText("选择文件").performClick()
        // Two picks at once: the upload must succeed for the non-empty file and refuse the
        // zero-byte one.
        rule.answer(picked("report.pdf", bytes), picked("empty.txt", ByteArray(0)))
        rule.waitForText("empty.txt")
        rule.onNodeWithText("开始上传").performScrollTo().performClick()
        // Both outcomes must be on screen together: the short link for report.pdf and the "文件为空"
        // refusal for empty.txt.
        rule.waitUntil(15_000) {
            rule.onAllNodes(shortLink).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithText("文件为空").fetchSemanticsNodes().isNotEmpty()
        }
        // The first text entry of the node's semantics is the link itself, since the matcher only
        // required it to contain the prefix.
        val link = rule.onNode(shortLink).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        assertArrayEquals(bytes, URL(link).readBytes())

        rule.onNodeWithText("二维码").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("二维码").fetchSemanticsNodes().isNotEmpty() }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The whole dialog window is drawn to an ARGB bitmap, which needs the NATIVE graphics mode
        // set on the class to give real pixels.
        val qr = Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { dialog.draw(Canvas(qr)) }
        // RGBLuminanceSource takes packed ARGB ints, one per pixel in row order, which is what
        // getPixels fills.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(link, decoded.text)
    }

    @Test
    fun md5ChangeHitsThePrefixIsSavedAndShared() {
        val bytes = Random.nextBytes(20_000)
        rule.openTool("MD5 修改")
        rule.onNodeWithText("选择文件").performClick()
        rule.answer(picked("photo.jpg", bytes))
        // The prefix is typed in upper case, but the check below expects "ab", since digests show
        // as lower-case hex.
        rule.onNode(hasSetTextAction()).performTextReplacement("AB")
        rule.onNodeWithText("修改 MD5").performScrollTo().performClick()
        rule.waitForText("新 MD5")
        // The first 32-hex-digit text on screen must be the original file's digest and the second
        // the new one.
        val digests = rule.onAllNodes(hexDigest).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(md5(bytes), digests[0])
        val newMd5 = digests[1]
        assertTrue(newMd5, newMd5.startsWith("ab"))

        // Whatever the app writes to OUT lands in this in-memory stream instead of a file.
        val out = ByteArrayOutputStream().also { resolver.registerOutputStream(OUT, it) }
        rule.onNodeWithText("保存到本地").performScrollTo().performClick()
        rule.answer(OUT)
        rule.waitForText("已保存到本地")
        val saved = out.toByteArray()
        assertEquals(newMd5, md5(saved))
        // The saved file must start with all 20,000 original bytes, so only bytes past that point
        // may account for the new digest.
        assertArrayEquals(bytes, saved.copyOf(bytes.size))

        rule.onNodeWithText("生成分享链接").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(shortLink).fetchSemanticsNodes().isNotEmpty() }
        val link = rule.onNode(shortLink).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The share link has to serve exactly the bytes that were saved, not the original file.
        assertArrayEquals(saved, URL(link).readBytes())
    }

    @Test
    fun renamedCopiesLandInThePickedFolder() {
        // Registers the provider under its authority so the tree Uri picked below resolves to it.
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        val photo = Random.nextBytes(3000)
        val notes = "第一行\n第二行".toByteArray()
        rule.openTool("批量重命名")
        rule.onNodeWithText("选择文件（已选 0）").performClick()
        // "notes" has no extension and must come out as "trip_6" with none added, while
        // "beach.jpg" keeps ".jpg".
        rule.answer(picked("beach.jpg", photo), picked("notes", notes))
        rule.onNode(hasSetTextAction() and hasText("文件名前缀")).performTextReplacement("trip_")
        rule.onNode(hasSetTextAction() and hasText("起始序号")).performTextReplacement("5")
        rule.onNodeWithText("选择目标文件夹").performScrollTo().performClick()
        // A tree Uri on document "root"; FolderProvider.call refuses tree Uris, so the tool must
        // derive a document Uri before creating files.
        rule.answer(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root"))
        rule.onNodeWithText("批量复制重命名").performScrollTo().performClick()
        rule.waitForText("已重命名复制 2 个文件")

        val dir = FolderProvider.dir
        // Sorted, so the check does not depend on the order the copies are written in.
        assertEquals(listOf("trip_5.jpg", "trip_6"), dir.list()!!.sorted())
        assertArrayEquals(photo, File(dir, "trip_5.jpg").readBytes())
        assertArrayEquals(notes, File(dir, "trip_6").readBytes())
    }

    /**
     * Accepts a node only when its first text is exactly 32 lower-case hex digits.
     */
    private val hexDigest = SemanticsMatcher("32 hex digits") {
        it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.matches(Regex("[0-9a-f]{32}")) == true
    }

    /**
     * Two lower-case hex digits per byte, 16 bytes giving 32 characters, the same form as the
     * on-screen digests.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

}

/**
 * A folder the user picked in the system's document picker: like a DocumentsProvider it creates documents under
 * a parent *document* Uri (a tree Uri is refused); what is written to a new document lands in its file.
 */
class FolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.zendelix.test.folder"
        /**
         * Created on first use and then shared by every provider instance and test in the same
         * JVM.
         */
        val dir: File by lazy { Files.createTempDirectory("picked").toFile() }
    }

    /**
     * Only the create-document method name that DocumentsContract.createDocument sends is handled;
     * any other call returns null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument") return null
        @Suppress("DEPRECATION") val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val parentId = DocumentsContract.getDocumentId(parent) // throws for a tree Uri, as a DocumentsProvider does
        val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        // If the name already exists, createNewFile leaves the file in place and the output stream
        // below overwrites it.
        val file = File(dir, name).apply { createNewFile() }
        // The new document's id is the parent id plus the name, for example "root/trip_5.jpg".
        val document = DocumentsContract.buildDocumentUriUsingTree(parent, "$parentId/$name")
        // Writing goes straight to the file (the host's file descriptors can't be handed across here).
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        // The created document's Uri goes back under EXTRA_URI, where the caller of createDocument
        // reads it.
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, document) }
    }

    /**
     * The other ContentProvider operations do nothing; a picked folder here is only written to
     * through call and the registered stream.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
