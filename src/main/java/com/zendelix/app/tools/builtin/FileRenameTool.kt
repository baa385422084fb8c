/*
 * Copies each picked file into a user-chosen folder under a new name built from a prefix and a
 * running number, keeping the source's extension. Picking files and picking the folder fill
 * Compose state, and the batch button needs both before it runs. The copy loop runs on the IO
 * dispatcher and returns the number of files that succeeded, which the UI then shows as a result
 * message.
 */
package com.zendelix.app.tools.builtin

import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FileRenameTool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var files by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var base by remember { mutableStateOf("file_") }
    var startIndex by remember { mutableStateOf("1") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var targetTree by remember { mutableStateOf<Uri?>(null) }

    val pickFiles = rememberMultiFilePickLauncher(arrayOf("*/*")) { picked ->
        files = picked
        message = null
    }
    val pickTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) targetTree = uri
    }

    ToolContent(modifier = modifier) {
        ToolHint("选择多个文件，按“前缀 + 序号”规则复制重命名到指定文件夹。")
        Button(onClick = pickFiles, modifier = Modifier.fillMaxWidth()) {
            Text("选择文件（已选 ${files.size}）")
        }
        ToolTextField(value = base, onValueChange = { base = it }, label = "文件名前缀", singleLine = true)
        ToolTextField(value = startIndex, onValueChange = { startIndex = it }, label = "起始序号", singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current folder is passed as the picker's starting location; on the first pick it
            // is null.
            Button(onClick = { pickTree.launch(targetTree) }, modifier = Modifier.weight(1f)) {
                Text(if (targetTree == null) "选择目标文件夹" else "已选择文件夹")
            }
        }
        Button(
            onClick = {
                val tree = targetTree ?: return@Button
                if (files.isEmpty()) return@Button
                busy = true
                message = null
                val start = startIndex.toIntOrNull() ?: 1
                // Read once here, so an edit while the batch runs leaves its names alone.
                val prefix = base
                scope.launch {
                    val count = withContext(Dispatchers.IO) {
                        val resolver = context.contentResolver
                        var success = 0
                        files.forEachIndexed { i, source ->
                            val name = queryDisplayName(context, source)
                            // The extension is taken after the last dot: "photo.jpg" gives ".jpg",
                            // and "README" gives "".
                            val ext = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it != name }?.let { ".$it" } ?: ""
                            // For example, prefix "file_", start 1 and the third file (i = 2)
                            // gives "file_3.jpg".
                            val newName = "$prefix${start + i}$ext"
                            val mime = resolver.getType(source) ?: "application/octet-stream"
                            // Any exception is caught, so one failing file is skipped and the rest
                            // of the batch still runs.
                            runCatching {
                                // New files are created directly in the root of the chosen tree; a
                                // null result leaves this file out of the count.
                                val dest = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), mime, newName) ?: return@runCatching
                                resolver.openInputStream(source)?.use { input ->
                                    resolver.openOutputStream(dest)?.use { output ->
                                        input.copyTo(output)
                                    }
                                }
                                success++
                            }
                        }
                        success
                    }
                    // This runs after withContext returns, back in the composition's scope, so the
                    // state writes reach the UI.
                    busy = false
                    // Any count above zero reports success, even if some files failed; only zero
                    // gives the failure text.
                    message = if (count > 0) "已重命名复制 $count 个文件" else "处理失败，请更换目标文件夹"
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && files.isNotEmpty() && targetTree != null,
        ) {
            Text("批量复制重命名")
        }
        if (busy) CircularProgressIndicator()
        // The message is hidden while a batch runs.
        if (!busy && !message.isNullOrBlank()) Text(message ?: "", style = MaterialTheme.typography.bodyMedium)
    }
}
