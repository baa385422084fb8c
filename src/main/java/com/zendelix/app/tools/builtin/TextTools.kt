/*
 * Builds Compose screens for four text tools: cleanup, live counting, Chinese script conversion
 * and sensitive-word checking. Each screen holds its input in remembered state and shows its
 * results through the shared ToolContent, ToolTextField and ToolResultRow helpers. The cleanup,
 * conversion and check screens compute only on a button press. The counting screen recomputes
 * whenever the input changes. Produced text can be copied to the system clipboard through
 * CopyButton.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// ── 内置敏感词库；可在「自定义词库」追加 ──
private val builtinSensitiveWords = listOf(
    "", "", "", "", "", "",
    "", "", "", "",
    "", "", "", "",
    "", "",
    "", "", "",
    "", "", "",
)

/**
 * Disabled while the text is empty, so pressing it never copies an empty string; the text goes to
 * the clipboard as an AnnotatedString.
 */
@Composable
private fun CopyButton(text: String, label: String = "") {
    val clipboard = LocalClipboardManager.current
    OutlinedButton(
        onClick = { clipboard.setText(AnnotatedString(text)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = text.isNotEmpty(),
    ) { Text(label) }
}

// ── 文本清理 ──
@Composable
fun TextCleanTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    // All three cleanup steps start switched on, so pressing the button applies all of them until
    // a chip is turned off.
    var dropEmptyLines by remember { mutableStateOf(true) }
    var trimLines by remember { mutableStateOf(true) }
    var collapseSpaces by remember { mutableStateOf(true) }

    ToolContent(modifier) {
        ToolHint("清理从网页或文档复制的排版：去空行、去行首尾空格、合并多余空格。")
        ToolTextField(input, { input = it }, "粘贴原始文本", minLines = 5)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = dropEmptyLines, onClick = { dropEmptyLines = !dropEmptyLines }, label = { Text("去空行") })
            FilterChip(selected = trimLines, onClick = { trimLines = !trimLines }, label = { Text("去行首尾空格") })
            FilterChip(selected = collapseSpaces, onClick = { collapseSpaces = !collapseSpaces }, label = { Text("合并空格") })
        }
        Button(
            onClick = { output = cleanText(input, dropEmptyLines, trimLines, collapseSpaces) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("清理") }
        // The result stays editable, but the next press of the cleanup button overwrites any hand
        // edits.
        ToolTextField(output, { output = it }, "", minLines = 5)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { CopyButton(output) }
    }
}

/**
 * Line endings are normalized first, then each line is trimmed, then blank lines are dropped; that
 * order lets lines that become empty after trimming be removed. With collapse off, "a\r\n\r\n b"
 * becomes "a\n\n b", then lines "a", "", " b", then "a", "", "b", and finally "a\nb".
 */
private fun cleanText(text: String, dropEmpty: Boolean, trim: Boolean, collapse: Boolean): String {
    // "\r\n" must be replaced before a lone '\r'; in the reverse order every CRLF would turn into
    // two line breaks.
    var s = text.replace("\r\n", "\n").replace('\r', '\n')
    if (collapse) s = s.replace("".toRegex(), " ")
    var lines = s.split('\n')
    if (trim) lines = lines.map { it.trim() }
    if (dropEmpty) lines = lines.filter { it.isNotBlank() }
    return lines.joinToString("\n")
}

// ── 字数统计 ──
@Composable
fun TextCountTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    // Keying remember on input recomputes the statistics on every edit and reuses them across
    // recompositions while the input is unchanged.
    val stats = remember(input) { textStats(input) }

    ToolContent(modifier) {
        ToolHint("实时统计字符、汉字、单词与行数。")
        ToolTextField(input, { input = it }, "输入或粘贴文本", minLines = 6)
        ToolResultRow("", stats.total.toString())
        ToolResultRow("", stats.noSpace.toString())
        ToolResultRow("", stats.cjk.toString())
        ToolResultRow("", stats.words.toString())
        ToolResultRow("", stats.lines.toString())
        ToolResultRow("", stats.digits.toString())
    }
}

private fun textStats(text: String): TextStats {
    // This is a count of UTF-16 units, so a character outside the Basic Multilingual Plane adds 2.
    val total = text.length
    val noSpace = text.count { !it.isWhitespace() }
    // Only chars in the CJK Unified Ideographs block U+4E00..U+9FFF count; ideographs stored as
    // surrogate pairs are not included.
    val cjk = text.count { it.code in 0x4E00..0x9FFF }
    val words = "".toRegex().findAll(text).count()
    // Empty text has 0 lines; otherwise the count is newlines plus one, so "a\n" counts as 2.
    val lines = if (text.isEmpty()) 0 else text.split('\n').size
    val digits = text.count { it.isDigit() }
    return TextStats(total, noSpace, cjk, words, lines, digits)
}

// ── 简繁转换 ──
@Composable
fun TextConvertTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }

    ToolContent(modifier) {
        ToolHint("")
        ToolTextField(input, { input = it }, "", minLines = 5)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons write the same output, so the last press wins; editing the input does
            // not refresh the output.
            Button(onClick = { output = convertScript(input, toTraditional = false) }, modifier = Modifier.weight(1f)) { Text("转简体") }
            Button(onClick = { output = convertScript(input, toTraditional = true) }, modifier = Modifier.weight(1f)) { Text("转繁體") }
        }
        ToolTextField(output, { output = it }, "", minLines = 5)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { CopyButton(output) }
    }
}

// ── 敏感词检测 ──
@Composable
fun TextSensitiveTool(modifier: Modifier = Modifier) {
    var input by remember { mutableStateOf("") }
    var custom by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }

    ToolContent(modifier) {
        ToolHint("检测广告法违禁词与自定义敏感词，适用于自媒体文案合规自查。")
        ToolTextField(input, { input = it }, "", minLines = 5)
        ToolTextField(custom, { custom = it }, "自定义词库（每行一个，可留空）", minLines = 3)
        Button(
            onClick = {
                val words = (builtinSensitiveWords + custom.split('\n')).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                val hits = words.filter { input.contains(it) }
                result = if (hits.isEmpty()) "未发现敏感词" else "${hits.size}${hits.joinToString("")}"
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("检测") }
        // The result is null until the first press, so no row is shown at first; later input edits
        // do not clear it.
        result?.let { ToolResultRow("", it) }
    }
}
