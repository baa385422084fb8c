/*
 * Shows an update prompt built from AppUpdateManager's observed state, and recomposes each time
 * that state changes. Nothing is drawn until the state holds a release and asks for the prompt.
 * The confirm button calls manager.downloadAndInstall with the current context, and
 * manager.dismiss closes the dialog only when the update is not forced. Progress, a finished
 * download and any error all come from the same state object.
 */
package com.zendelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zendelix.app.ui.AppUpdateManager

@Composable
fun AppUpdateDialog(manager: AppUpdateManager) {
    // collectAsState recomposes the dialog on every new state emission, so progress updates show
    // up live.
    val state by manager.state.collectAsState()
    val context = LocalContext.current
    // These early returns come before any dialog is built: a null release or a hidden prompt
    // composes nothing.
    val release = state.release ?: return
    if (!state.showPrompt) return

    // Back presses and outside taps close the dialog only when the update is not forced.
    AlertDialog(
        onDismissRequest = { if (!state.forced) manager.dismiss() },
        title = {
            Text(
                text = when {
                    state.forced -> "需要更新"
                    else -> "发现新版本 ${release.versionName}"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "版本 ${release.versionName} (${release.versionCode})",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Notes show only when not blank; the Elvis fallback below just satisfies the
                // nullable type.
                if (!release.releaseNotes.isNullOrBlank()) {
                    Text(
                        text = release.releaseNotes ?: "",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (state.downloading) {
                    // Progress is a 0 to 1 fraction, so 0.427 shows as 42% because toInt
                    // truncates.
                    Text(
                        text = "正在下载 ${(state.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall
                    )
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                state.error?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { manager.downloadAndInstall(context) },
                enabled = !state.downloading
            ) {
                // After a finished download the label changes, but the button still calls the same
                // downloadAndInstall.
                Text(if (state.downloading) "下载中…" else if (state.downloaded) "重新安装" else "立即更新")
            }
        },
        // A forced update offers no way to postpone it
        dismissButton = if (state.forced) null else {
            {
                TextButton(onClick = { manager.dismiss() }) { Text("稍后") }
            }
        }
    )
}
