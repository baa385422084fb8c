/*
 * Four self-contained Compose converter screens: Unix timestamps and date text, unit amounts,
 * Base64 text, and URL percent-encoding. Each screen keeps its own remembered input, output and
 * error state, and lays itself out with the shared ToolContent, ToolHint and ToolTextField
 * helpers. Typed text goes into state, and a conversion then runs on a button press, or on every
 * recomposition for units. The result goes back into state, where it is shown and can be copied to
 * the system clipboard. No state is shared between screens.
 */
package com.zendelix.app.tools.builtin

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// region 时间戳 / 日期
@Composable
fun TimestampTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    // mode sets the direction passed to convertTimestamp: mode 0 passes true, meaning the input is
    // a number to turn into date text.
    var mode by remember { mutableIntStateOf(0) } // 0 时间戳→日期，1 日期→时间戳
    val clipboard = LocalClipboardManager.current

    ToolContent(modifier) {
        ToolHint("时间戳与日期互转，自动识别秒/毫秒。")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = mode == 0,
                onClick = { mode = 0 },
                label = { Text("时间戳→日期") }
            )
            FilterChip(
                selected = mode == 1,
                onClick = { mode = 1 },
                label = { Text("日期→时间戳") }
            )
        }

        // The label follows the mode so the user sees the expected input shape, but switching mode
        // keeps the old input and result until the next conversion.
        ToolTextField(
            input, { input = it },
            label = if (mode == 0) "如 1700000000 或 1700000000000" else "如 2024-01-01 12:00:00",
            singleLine = true
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { result = convertTimestamp(input, mode == 0) },
                modifier = Modifier.weight(1f),
                enabled = input.isNotBlank()
            ) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(6.dp)); Text("转换") }
            // Fills the input with the present moment in the current mode's form, whole seconds
            // for mode 0 or formatted local time for mode 1, and converts it at once so the result
            // matches the same reading.
            OutlinedButton(
                onClick = {
                    val now = System.currentTimeMillis()
                    input = if (mode == 0) (now / 1000).toString() else formatDate(now)
                    result = convertTimestamp(input, mode == 0)
                },
                modifier = Modifier.weight(1f)
            ) { Text("当前") }
        }

        // The result box and copy button appear only after the first conversion, and failures are
        // shown here as message text rather than as a separate error line.
        result?.let { r ->
            ToolTextField(r, {}, "结果", singleLine = true)
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(r)) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.ContentCopy, null); Spacer(Modifier.width(6.dp)); Text("复制结果")
            }
        }
    }
}

/**
 * Creates a new formatter on each call, using the device's default locale and time zone;
 * convertTimestamp parses with the same pattern, so text produced here can be parsed back.
 */
private fun formatDate(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

/**
 * Returns display text in every case: a formatted date or a seconds string on success, or a fixed
 * message on bad input.
 */
private fun convertTimestamp(input: String, toDate: Boolean): String {
    val s = input.trim()
    return if (toDate) {
        val l = s.toLongOrNull() ?: return "无效的时间戳"
        // Values below 100,000,000,000 are treated as seconds and scaled, so 1700000000 becomes
        // 1700000000000 ms, while 1700000000000 is already above the bound and is used as
        // milliseconds unchanged.
        val millis = if (l < 100_000_000_000L) l * 1000 else l
        formatDate(millis)
    } else {
        // parse throws on text that does not fit the pattern, and runCatching maps that to the
        // same message as a null result. Because runCatching is inline, the inner return exits
        // convertTimestamp directly.
        runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The parsed Date becomes whole seconds by integer division of its millisecond time,
            // dropping any fraction.
            val d = fmt.parse(s) ?: return "无法解析日期"
            (d.time / 1000).toString()
        }.getOrElse { "无法解析日期" }
    }
}
// endregion

// region 单位换算
private val unitCategories = listOf(
    UnitCategory("长度", listOf("毫米" to 0.001, "厘米" to 0.01, "米" to 1.0, "千米" to 1000.0, "英寸" to 0.0254, "英尺" to 0.3048)),
    UnitCategory("重量", listOf("克" to 0.001, "千克" to 1.0, "吨" to 1000.0, "斤" to 0.5, "磅" to 0.4536)),
    UnitCategory("数据", listOf("B" to 1.0, "KB" to 1024.0, "MB" to 1024.0 * 1024, "GB" to 1024.0 * 1024 * 1024, "TB" to 1024.0 * 1024 * 1024 * 1024)),
)

/**
 * Each category pairs a unit name with its size in the category's base unit (metre, kilogram,
 * byte), so any two units convert through that base. The result is recomputed during composition
 * whenever the input or a pick changes, with no convert button.
 */
@Composable
fun UnitConvertTool(modifier: Modifier = Modifier) {
    var categoryIndex by remember { mutableIntStateOf(0) }
    var fromIndex by remember { mutableIntStateOf(0) }
    var toIndex by remember { mutableIntStateOf(1) }
    var input by remember { mutableStateOf("1") }

    val category = unitCategories[categoryIndex]

    ToolContent(modifier) {
        ToolHint("常见长度、重量与数据单位换算。")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            unitCategories.forEachIndexed { i, cat ->
                FilterChip(
                    selected = categoryIndex == i,
                    onClick = { categoryIndex = i; fromIndex = 0; toIndex = 1 },
                    label = { Text(cat.name) }
                )
            }
        }

        ToolTextField(input, { input = it }, "数值", singleLine = true)

        ToolLabel("从")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            category.units.forEachIndexed { i, pair ->
                FilterChip(selected = fromIndex == i, onClick = { fromIndex = i }, label = { Text(pair.first) })
            }
        }

        ToolLabel("到")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            category.units.forEachIndexed { i, pair ->
                FilterChip(selected = toIndex == i, onClick = { toIndex = i }, label = { Text(pair.first) })
            }
        }

        val d = input.toDoubleOrNull()
        if (d == null) {
            Text("请输入数字", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        } else {
            val fromUnit = category.units[fromIndex]
            val toUnit = category.units[toIndex]
            // Scales into the base unit and then into the target unit: 2 英尺 to 厘米 gives 2 × 0.3048
            // / 0.01 = 60.96.
            val result = d * fromUnit.second / toUnit.second
            // Zero always prints in fixed form. Magnitudes below 0.001, or from 1e12 upward,
            // switch to six-digit scientific notation, so 1 毫米 to 千米 prints 1.000000e-06.
            val scientific = result != 0.0 && (kotlin.math.abs(result) < 1e-3 || kotlin.math.abs(result) >= 1e12)
            val rText = if (scientific) {
                String.format(Locale.US, "%.6e", result)
            } else {
                // Locale.US keeps the decimal separator as '.', so trimming works: 60.960000
                // becomes 60.96 and 1.000000 becomes 1. The dot stops the zero-trimming, so
                // 100.000000 gives 100.
                String.format(Locale.US, "%.6f", result).trimEnd('0').trimEnd('.')
            }
            ToolResultRow("换算结果", "$rText ${toUnit.first}")
        }
    }
}
// endregion

// region Base64
@Composable
fun Base64Tool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    ToolContent(modifier) {
        ToolHint("文本 Base64 编码与解码。")

        // Editing the input clears any error shown from the previous decode.
        ToolTextField(input, { input = it; error = null }, "输入内容", minLines = 4)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The text is encoded as UTF-8 bytes, and NO_WRAP makes the output a single line with
            // no inserted line breaks.
            Button(onClick = {
                output = Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                error = null
            }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(6.dp)); Text("编码")
            }
            // Decoding first trims surrounding whitespace, then reads the bytes back as UTF-8
            // text; if decoding throws, the output is cleared and the error message is set.
            Button(onClick = {
                output = runCatching { Base64.decode(input.trim(), Base64.DEFAULT).decodeToString() }
                    .getOrElse { error = "不是有效的 Base64 内容"; "" }
            }, modifier = Modifier.weight(1f)) { Text("解码") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        // The result field is editable, and the copy button is enabled only while it holds text.
        ToolTextField(output, { output = it }, "结果", minLines = 4)
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(output)) }, modifier = Modifier.fillMaxWidth(), enabled = output.isNotEmpty()) {
            Icon(Icons.Default.ContentCopy, null); Spacer(Modifier.width(6.dp)); Text("复制结果")
        }
    }
}
// endregion

// region URL 编解码
@Composable
fun UrlCodecTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    ToolContent(modifier) {
        ToolHint("链接 URL 的百分号编码与解码。")

        ToolTextField(input, { input = it; error = null }, "输入内容", minLines = 3)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // URLEncoder applies form encoding in UTF-8, so spaces become '+' rather than %20.
            Button(onClick = {
                output = runCatching { URLEncoder.encode(input, "UTF-8") }
                    .getOrElse { error = "编码失败"; "" }
                error = null
            }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(6.dp)); Text("编码")
            }
            // URLDecoder throws on malformed percent sequences, which clears the output and shows
            // the error; a '+' decodes to a space.
            Button(onClick = {
                output = runCatching { URLDecoder.decode(input, "UTF-8") }
                    .getOrElse { error = "解码失败，请检查内容"; "" }
            }, modifier = Modifier.weight(1f)) { Text("解码") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        ToolTextField(output, { output = it }, "结果", minLines = 3)
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(output)) }, modifier = Modifier.fillMaxWidth(), enabled = output.isNotEmpty()) {
            Icon(Icons.Default.ContentCopy, null); Spacer(Modifier.width(6.dp)); Text("复制结果")
        }
    }
}
// endregion
