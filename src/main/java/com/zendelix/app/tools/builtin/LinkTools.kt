/*
 * Provides Compose screens for three link tools: shortening a URL, turning text into a QR code,
 * and reading a QR code from a picked image. ZXing does the QR work in two helpers: decodeQr
 * converts a bitmap's pixels to luminance and returns the decoded text or null, and makeQrBitmap
 * paints an encoded bit matrix into a black-and-white ARGB bitmap. The shortener reads its
 * loading, error and result state from UploadToolViewModel and shows the short URL as text and as
 * a QR image. The scanner runs scanQrFromUri in a coroutine, which reports the text and only then
 * clears the busy flag.
 */
package com.zendelix.app.tools.builtin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.zendelix.app.util.UploadToolViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the pixels row by row into one IntArray with a stride equal to the width, so
 * RGBLuminanceSource can read them. HybridBinarizer then thresholds the image and
 * MultiFormatReader tries its formats. Any throwable returns null, including ZXing's
 * NotFoundException when the image holds no code.
 */
internal fun decodeQr(bitmap: Bitmap): String? {
    return try {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        MultiFormatReader().decode(binaryBitmap).text
    } catch (_: Throwable) {
        null
    }
}

/**
 * Blank content returns null before any encoding. The size is used for both width and height, so
 * the default of 512 yields 262,144 pixels.
 */
private fun makeQrBitmap(content: String, size: Int = 512): Bitmap? {
    if (content.isBlank()) return null
    return try {
        val writer = QRCodeWriter()
        // The UTF-8 character-set hint makes non-ASCII text, such as Chinese, encode as UTF-8
        // bytes.
        val m = writer.encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val black = AndroidColor.BLACK
        val white = AndroidColor.WHITE
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // The BitMatrix is indexed as [x, y], but the array is row-major. For example,
                // with size 512, y = 2 and x = 3 land at index 1027.
                pixels[row + x] = if (m[x, y]) black else white
            }
        }
        // Writes the whole buffer in one call instead of setting pixels one at a time.
        bmp.setPixels(pixels, 0, size, 0, 0, size, size)
        bmp
    } catch (_: Throwable) {
        null
    }
}

// --- 短链接 ------------------------------------------------------------------

@Composable
fun LinkShortTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The factory receives the application context, so the view model is not handed the Activity.
    val vm: UploadToolViewModel = viewModel(factory =
        UploadToolViewModel.factory(context.applicationContext))
    val s by vm.shortenState.collectAsState()
    val clipboard = LocalClipboardManager.current
    var url by remember { mutableStateOf("") }

    ToolContent(modifier) {
        ToolHint("输入长链接，生成便于分享的短链。")
        ToolTextField(value = url, onValueChange = { url = it },
            label = "长链接（https://…）", multiline = true)
        // The button is disabled while a request is in flight or the field is blank, which keeps
        // duplicate requests from starting.
        Button(onClick = { vm.shorten(url) }, modifier = Modifier.fillMaxWidth(),
            enabled = !s.loading && url.isNotBlank()) {
        }
        if (s.loading) CircularProgressIndicator()
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall) }
        s.shortUrl?.let { short ->
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()) {
                ShortUrlContent(short, clipboard)
            }
            // The remember is keyed on the short URL, so the 480-pixel bitmap is re-encoded only
            // when the result changes, not on every recomposition.
            val qrBmp = remember(short) { makeQrBitmap(short, 480) }
            // If encoding failed, the image is left out and the link text remains.
            if (qrBmp != null) {
                Image(
                    bitmap = qrBmp.asImageBitmap(),
                    contentDescription = "二维码",
                    modifier = Modifier
                        .size(200.dp)
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(12.dp))
                )
            }
        }
    }
}

/** 短链结果：链接文本 + 复制按钮。 */
@Composable
fun ShortUrlContent(short: String, clipboard: ClipboardManager) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(short, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(short)) }) { CopyButtonContent() }
    }
}

// --- 二维码 ------------------------------------------------------------------

@Composable
fun QrGenerateTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<Bitmap?>(null) }
    ToolContent(modifier) {
        ToolHint("把文本、链接或联系方式生成二维码，可保存到相册。")
        ToolTextField(value = text, onValueChange = { text = it },
            label = "二维码内容", lines = 3)
        // The text is trimmed before encoding. Because the button needs non-blank text, the
        // trimmed string is never blank. Encoding runs on the main thread inside the click
        // handler.
        Button(onClick = { image = makeQrBitmap(text.trim()) },
            modifier = Modifier.fillMaxWidth(), enabled = text.isNotBlank()) {
        }
        image?.let { bmp ->
            Image(bitmap = bmp.asImageBitmap(), contentDescription = "二维码",
                modifier = Modifier.size(240.dp).align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp)),
            )
            // The current time in milliseconds goes into the file name, so repeated saves get
            // distinct names.
            OutlinedButton(onClick = { saveBitmapToGallery(context, bmp, "qrcode_${System.currentTimeMillis()}.png", "image/png") }, modifier = Modifier.fillMaxWidth()) {
            }
        }
    }
}

@Composable
fun QrScanTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var uri by remember { mutableStateOf<Uri?>(null) }
    var scanned by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The old result is cleared and busy is set before the coroutine starts. This keeps the "not
    // recognized" message hidden while a new image is being processed.
    fun processImage(u: Uri) {
        scanned = null
        busy = true
        scope.launch {
            // The scope comes from rememberCoroutineScope, so the scan is cancelled when this
            // composable leaves the composition.
            scanQrFromUri(context, u, onResult = { scanned = it }, onBusy = { busy = it })
        }
    }

    val pick = rememberFilePickLauncher(arrayOf("image/*")) { u ->
        uri = u
        processImage(u)
    }

    ToolContent(modifier) {
        ToolHint("选择包含二维码的图片，自动识别其中的内容。")
        Button(onClick = pick, modifier = Modifier.fillMaxWidth()) {
        }

        if (busy) CircularProgressIndicator()

        scanned?.let { content ->
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()) {
                ScanResultContent(content, clipboard)
            }
        }

        // This message appears only after an image was picked, the scan has finished, and no text
        // was found.
        if (uri != null && scanned == null && !busy) {
            Text("未识别到二维码", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 识别结果：内容文本 + 复制按钮。 */
@Composable
fun ScanResultContent(content: String, clipboard: ClipboardManager) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(content, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(content)) }) { CopyButtonContent() }
    }
}

// Decodes the picked image off the main thread; an unreadable image reports null like one without a code.
internal suspend fun scanQrFromUri(context: Context, uri: Uri, onResult: (String?) -> Unit, onBusy: (Boolean) -> Unit) {
    val text = withContext(Dispatchers.IO) {
        val bytes = readBytes(context, uri)
        // The orientation read from the same byte array is applied before decoding. If
        // decodeSampled returns null, decodeQr is skipped and the text is null.
        decodeSampled(bytes, 1600)?.let { decodeQr(applyOrientation(it, exifOrientation(bytes))) }
    }
    // The result is set before busy is cleared. Otherwise a recomposition in between could briefly
    // show the "not recognized" message for an image that did contain a code.
    onResult(text)
    onBusy(false)
}
