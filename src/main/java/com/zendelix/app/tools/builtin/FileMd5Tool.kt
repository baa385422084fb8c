package com.zendelix.app.tools.builtin

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zendelix.app.util.UploadToolViewModel

/** MD5 修改：本地追加随机字节命中前缀，保存到本地或上传生成分享链接。 */
@Composable
fun FileMd5Tool(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val vm: UploadToolViewModel = viewModel(factory = UploadToolViewModel.factory(context.applicationContext))
    val state by vm.md5State.collectAsState()
    val clipboard = LocalClipboardManager.current
    var uri by remember { mutableStateOf<Uri?>(null) }
    var name by remember { mutableStateOf("") }
    var prefix by remember { mutableStateOf("") }
    var random by remember { mutableStateOf(false) }

    val pick = rememberFilePickLauncher(arrayOf("*/*")) { picked ->
        uri = picked; name = queryDisplayName(context, picked)
    }
    val save = rememberSaveLauncher("application/octet-stream") { dest -> vm.saveMd5ResultTo(dest) }

    ToolContent(modifier) {
        ToolHint("在文件末尾追加少量字节，使新文件的 MD5 以指定前缀开头，原内容不变。")
        Button(onClick = { pick() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (uri == null) "选择文件" else name)
        }
        ToolTextField(prefix, { prefix = it }, "MD5 前缀（十六进制，最多 8 位）", singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = random, onCheckedChange = { random = it })
            Text("随机前缀")
        }
        Button(onClick = {
            val u = uri ?: return@Button
            vm.modifyMd5(u, name, prefix, random)
        }, modifier = Modifier.fillMaxWidth(), enabled = uri != null && !state.processing) { Text("修改 MD5") }
        if (state.processing) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        state.result?.let { r ->
            ToolResultRow("原 MD5", r.oldMd5)
            ToolResultRow("新 MD5", r.newMd5)
            ToolHint("目标前缀 ${r.targetPrefix}，尝试 ${r.attempts} 次，追加 ${r.appendedBytes} 字节")
            OutlinedButton(onClick = { save(name) }, modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving) { Text("保存到本地") }
            state.saveMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            OutlinedButton(onClick = { vm.uploadMd5ResultForTransfer() }, modifier = Modifier.fillMaxWidth(),
                enabled = !state.uploadingLink) { Text(if (state.uploadingLink) "上传中…" else "生成分享链接") }
            state.shareLink?.let { link ->
                ToolResultRow("分享链接", link)
                TextButton(onClick = { clipboard.setText(AnnotatedString(link)) }) { Text("复制链接") }
            }
        }
    }
}
