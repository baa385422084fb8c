/*
 * Renders an About page with the app's identity, the result of an update check and contact
 * details, all read from the two state flows of UpdateViewModel. On first composition it asks the
 * view model to check for updates and to load the about data, while the refresh action re-runs
 * only the check. When a release is found, the user can let the view model download and install
 * it, or pick an APK file by hand, which is copied into the cache directory and passed to
 * ApkInstaller. Blank about fields count as missing, so built-in fallbacks or hidden sections take
 * their place.
 */
package com.zendelix.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.UpdateViewModel
import com.zendelix.app.util.ApkInstaller
import java.io.File

/**
 * The factory is handed to viewModel, so UpdateViewModel is created or reused in the scope of the
 * nearest ViewModelStoreOwner rather than being built by this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(navController: NavHostController, factory: AppViewModelFactory) {
    val context = LocalContext.current
    val vm: UpdateViewModel = viewModel(factory = factory)
    // collectAsState recomposes the screen on every emission of updateState or about. about can be
    // null, which is why every read of its fields below goes through safe calls.
    val uiState by vm.updateState.collectAsState()
    val about by vm.about.collectAsState()

    // Copies the picked APK into the cache dir and hands it to the installer.
    val manualPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failure while copying or installing is shown as a toast.
        runCatching {
            // The same cache file name is reused, so each pick overwrites the previous manual APK;
            // an unreadable pick fails rather than installing the previous one.
            val out = File(context.cacheDir, "manual_update.apk")
            // openInputStream can return null, and the elvis turns that into an exception inside
            // runCatching so the toast reports it. The use block returns copyTo's non-null byte
            // count, so the elvis fires only on a null stream.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            } ?: error("无法读取所选文件")
            // Without install permission, the copied file stays in the cache and the user is sent
            // to the unknown-sources settings. This callback does not retry the install, so the
            // file has to be picked again afterwards.
            if (ApkInstaller.canInstall(context)) {
                ApkInstaller.install(context, out)
            } else {
                ApkInstaller.openUnknownSourcesSettings(context)
            }
        }.onFailure { Toast.makeText(context, "安装失败：${it.message ?: "未知错误"}", Toast.LENGTH_SHORT).show() }
    }

    // Keyed on Unit, this runs once when the screen enters composition and not on recomposition.
    // The check is given 24, the same number shown in the version label below.
    LaunchedEffect(Unit) {
        vm.check(24)
        vm.loadAbout()
    }

    // ifBlank { null } turns an empty or whitespace-only name into null so the fallback applies.
    // For example, appName = "  " shows the built-in name, just as a null about does.
    val displayName = about?.appName?.ifBlank { null } ?: "六合"
    val tagline = about?.tagline?.ifBlank { null } ?: "多平台视频解析与效率工具箱"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("关于") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { vm.check(24) }) {
                        // Refresh repeats only the update check, and the about data stays as
                        // loaded by the effect above.
                        Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                    }
                }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .padding(24.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(displayName, style = MaterialTheme.typography.headlineMedium)
            // The version and channel labels are fixed text, not read from the package or the view
            // model, so changing the app's version does not change them.
            Text(
                "版本 1.5.0 (24)",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "更新通道 test",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(12.dp))
            Text(
                tagline,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            // The description and its spacer appear only when the value is non-blank, so a blank
            // value leaves no gap.
            val aboutDescription = about?.description?.ifBlank { null }
            if (aboutDescription != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    aboutDescription,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(16.dp))
            // The release is copied into a local so it can be smart-cast to non-null inside the
            // card branch. uiState is a delegated property and cannot be smart-cast.
            val release = uiState.release
            // The order of the branches sets their priority. While checking, a release or error is
            // hidden, and a found release wins over an error. The up-to-date text shows only when
            // no check is running and there is neither a release nor an error.
            when {
                uiState.checking ->
                    Text("正在检查更新…", style = MaterialTheme.typography.bodySmall)
                release != null -> Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            "发现新版本 ${release.versionName}",
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Notes are clipped to four lines with an ellipsis, and null notes leave
                        // out the text entirely.
                        release.releaseNotes?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The button is disabled while uiState.downloading is true, so it cannot
                        // be tapped again during a download.
                        Button(
                            onClick = {
                                if (ApkInstaller.canInstall(context)) {
                                    vm.downloadAndInstall(context)
                                } else {
                                    ApkInstaller.openUnknownSourcesSettings(context)
                                    vm.downloadAndInstall(context)
                                }
                            },
                            enabled = !uiState.downloading
                        ) { Text("下载并安装") }
                        // The system picker is limited to the APK MIME type, and its result
                        // arrives in manualPicker's callback above.
                        OutlinedButton(
                            onClick = { manualPicker.launch(arrayOf("application/vnd.android.package-archive")) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("手动选择 APK 安装") }
                    }
                }
                // The condition has already found error non-null, so the empty-string elvis only
                // satisfies the type. error is read again because the delegated uiState cannot be
                // smart-cast.
                uiState.error != null -> Text(
                    uiState.error ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> Text("已是最新版本", style = MaterialTheme.typography.bodySmall)
            }

            // Only non-blank fields become rows, always in the order group, email, website. If all
            // three are missing or blank, the list is empty and the whole contact card is skipped
            // along with its spacer.
            val contactRows = buildList {
                about?.group?.ifBlank { null }?.let { add("官方群：$it") }
                about?.email?.ifBlank { null }?.let { add("邮箱：$it") }
                about?.website?.ifBlank { null }?.let { add("官网：$it") }
            }
            if (contactRows.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("联系我们", style = MaterialTheme.typography.titleSmall)
                        contactRows.forEach { line ->
                            Text(line, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            val copyright = about?.copyright?.ifBlank { null }
            if (copyright != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    copyright,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
            about?.icp?.ifBlank { null }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
