/*
 * Builds the body of a card announcing an available release: a title row with a marker for forced
 * updates, optional notes, and, when a download URL exists, either download progress or buttons to
 * download or pick a local APK. The release data is fixed at construction, while the update state
 * is read through a Compose State, so the card recomposes as the view model changes downloading,
 * progress and downloaded.
 */
package com.zendelix.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zendelix.app.data.remote.dto.AppReleaseInfoDto
import com.zendelix.app.ui.UpdateUiState
import com.zendelix.app.ui.UpdateViewModel
import com.zendelix.app.ui.components.FullWidthButton

internal class AboutReleaseCardContent(
    private val release: AppReleaseInfoDto,
    private val state: State<UpdateUiState>,
    private val model: UpdateViewModel,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column, where it adds
     * its own padded inner column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("发现新版本 ${release.versionName}", style = MaterialTheme.typography.titleSmall)
                if (release.force) {
                    // The chip's click does nothing; it serves only as a visible label.
                    AssistChip(onClick = {}, label = { Text("ๅผบๅถๆดๆฐ") })
                }
            }
            // Notes that are null or only whitespace show nothing at all.
            if (!release.releaseNotes.isNullOrBlank()) {
                Text(
                    release.releaseNotes ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Without a download URL, neither progress nor any install button appears, which
            // leaves just the title and notes.
            if (!release.downloadUrl.isNullOrBlank()) {
                if (state.value.downloading) {
                    // Progress is a fraction, so 0.456 shows as 45 percent because toInt
                    // truncates.
                    Text("正在下载 ${(state.value.progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(progress = { state.value.progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    // After a finished download the same button is relabelled as reinstall and
                    // still calls downloadAndInstall.
                    FullWidthButton(
                        text = if (state.value.downloaded) "重新安装" else "下载更新",
                        onClick = { model.downloadAndInstall(context) }
                    )
                    // Passes the APK MIME type as input to the launcher supplied by the caller,
                    // which receives any Uri that is chosen.
                    OutlinedButton(
                        onClick = { launcher.launch(arrayOf("application/vnd.android.package-archive")) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("็ฆป็บฟๅฎ่ฃ APK")
                    }
                }
            }
        }
    }
}
