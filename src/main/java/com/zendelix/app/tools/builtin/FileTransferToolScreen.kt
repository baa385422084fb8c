/*
 * Shows a batch file-upload screen whose state all comes from UploadToolViewModel. The user picks
 * files through the system document picker, starts a batch upload, and watches each file's
 * progress on its own card. The screen reads one collected state holding the file list, the
 * uploading flag, an error, and an optional QR bitmap with its link. Every user action goes back
 * to the ViewModel, and the UI redraws from the next state it emits. Finished files offer
 * copy-to-clipboard and a QR dialog, which stays open while qrBitmap is non-null.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zendelix.app.ui.components.FullWidthButton
import com.zendelix.app.util.TransferFileItem
import com.zendelix.app.util.TransferFileStatus
import com.zendelix.app.util.UploadToolViewModel

@Composable
fun FileTransferToolScreen(modifier: Modifier = Modifier) {
    // The factory gets the application context rather than the activity context.
    val context = LocalContext.current.applicationContext
    // viewModel() ties the instance to the current ViewModelStoreOwner, so the file list and
    // upload progress survive recomposition and configuration changes.
    val vm: UploadToolViewModel = viewModel(factory = UploadToolViewModel.factory(context))
    // Each emission of batchState causes a recomposition, so progress changes made inside the
    // ViewModel show up here without any other wiring.
    val state by vm.batchState.collectAsState()
    val clipboardManager = LocalClipboardManager.current

    // OpenMultipleDocuments hands back a list of content URIs, which is empty if the picker is
    // cancelled. That list goes straight to addFiles, so any filtering or merging with already
    // chosen files happens there.
    val pickFiles = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> vm.addFiles(uris) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("选择文件（已选 ${state.files.size} 个）", style = MaterialTheme.typography.titleSmall)
                Text(
                    "支持批量上传任意格式文件，逐个个显示上传进度并生成短链。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { pickFiles.launch(arrayOf("*/*")) }) {
                        Text("选择文件")
                    }
                    if (state.files.isNotEmpty()) {
                        TextButton(onClick = { vm.clearFiles() }) { Text("清空") }
                    }
                }
                // The button is enabled whenever at least one file is chosen. While uploading is
                // true, it shows the busy label and the loading indicator.
                FullWidthButton(
                    text = if (state.uploading) "上传中…" else "开始上传",
                    onClick = { vm.uploadAll() },
                    enabled = state.files.isNotEmpty(),
                    loading = state.uploading,
                )
            }
        }

        // The error line appears only while the state carries a non-null error.
        state.error?.let { err ->
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // Cards are built in a plain scrolling Column rather than a lazy list, so every chosen
        // file is composed on every state change. Removal goes by file.id, so two picks with the
        // same name stay separate entries.
        state.files.forEach { file ->
            TransferFileCard(
                item = file,
                onRemove = { vm.removeFile(file.id) },
                onCopyLink = { link -> clipboardManager.setText(AnnotatedString(link)) },
                onShowQr = { link -> vm.generateQr(link) },
                uploading = state.uploading,
            )
        }

        // The hint row appears only when no file is chosen, so it never shows next to a card.
        if (state.files.isEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Filled.UploadFile,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    "支持任意格式文件，上传后自动生成短链与二维码",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog's visibility depends only on qrBitmap being non-null. Both the dismiss request
    // and the close button call dismissQr, which is expected to clear it.
    state.qrBitmap?.let { bmp ->
        AlertDialog(
            onDismissRequest = { vm.dismissQr() },
            title = { Text("二维码") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // asImageBitmap wraps the Android bitmap for Compose, and the fixed 220dp size
                    // scales it whatever its pixel size.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "二维码",
                        modifier = Modifier.size(220.dp),
                    )
                    // The link text under the code is skipped when qrLink is null, even if a
                    // bitmap exists.
                    state.qrLink?.let { link ->
                        Spacer(Modifier.height(8.dp))
                        Text(link, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.dismissQr() }) { Text("关闭") }
            },
        )
    }
}

/**
 * Draws one file as a stateless card that only reads the item and reports taps through callbacks.
 * uploading comes from the batch state, not from this item's status.
 */
@Composable
private fun TransferFileCard(
    item: TransferFileItem,
    uploading: Boolean,
    onRemove: () -> Unit,
    onCopyLink: (String) -> Unit,
    onShowQr: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) lets the name column take the leftover width, which pushes the delete
                // button to the row's end.
                Column(Modifier.weight(1f)) {
                    // maxLines = 1 keeps long file names from growing the card.
                    Text(item.name, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    // Builds the subtitle from an optional size plus a status suffix. For example,
                    // size 2048 with UPLOADING at progress 0.456 gives formatBytes(2048) followed
                    // by 45%, because toInt() truncates. With a size of 0 or less, only the suffix
                    // is shown, leading spaces included.
                    val sub = buildString {
                        if (item.size > 0) append(formatBytes(item.size))
                        when (item.status) {
                            TransferFileStatus.PENDING -> append("  · 待上传")
                            TransferFileStatus.UPLOADING -> append("  · 上传中 ${(item.progress * 100).toInt()}%")
                            TransferFileStatus.DONE -> append("  · 已完成")
                            TransferFileStatus.ERROR -> append("  · 失败")
                        }
                    }
                    Text(sub, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Files cannot be removed while a batch upload is running
                if (!uploading) {
                    IconButton(onClick = onRemove) {
                        Icon(Icons.Filled.Delete, "移除")
                    }
                }
            }

            // Adds an area that depends on the status below the header row. PENDING falls through
            // to else and adds nothing.
            when (item.status) {
                TransferFileStatus.UPLOADING -> {
                    // The lambda form reads progress at draw time. It is expected to be a fraction
                    // between 0 and 1, the same value the subtitle multiplies by 100.
                    LinearProgressIndicator(
                        progress = { item.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                TransferFileStatus.DONE -> {
                    // A DONE item with a null or blank link shows neither the link nor its
                    // buttons.
                    item.link?.takeIf { it.isNotBlank() }?.let { link ->
                        Text(
                            link,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Both buttons pass the same checked link to the parent, which copies
                            // it to the clipboard or asks the ViewModel for a QR code.
                            TextButton(onClick = { onCopyLink(link) }) {
                                Icon(Icons.Filled.Link, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.size(4.dp))
                                Text("复制")
                            }
                            TextButton(onClick = { onShowQr(link) }) {
                                Icon(Icons.Filled.QrCode, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.size(4.dp))
                                Text("二维码")
                            }
                        }
                    }
                }
                // When the item carries no message, a fixed fallback text is shown instead.
                TransferFileStatus.ERROR -> {
                    Text(
                        item.error ?: "上传失败",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                else -> Unit
            }
        }
    }
}
