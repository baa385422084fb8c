package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.SettingsViewModel

private val themeOptions = listOf(
    SettingsStore.THEME_SYSTEM to "跟随系统",
    SettingsStore.THEME_LIGHT to "浅色",
    SettingsStore.THEME_DARK to "深色",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavHostController, factory: AppViewModelFactory) {
    val vm: SettingsViewModel = viewModel(factory = factory)
    val themeMode by vm.themeMode.collectAsState()
    val concurrency by vm.concurrency.collectAsState()
    val downloadDir by vm.downloadDir.collectAsState()
    val cacheVideo by vm.cacheVideo.collectAsState()
    // Follows the stored folder until the user edits it; saved only with the button.
    var dirInput by remember(downloadDir) { mutableStateOf(downloadDir) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsCard("主题") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    themeOptions.forEach { (mode, label) ->
                        FilterChip(selected = themeMode == mode, onClick = { vm.setTheme(mode) }, label = { Text(label) })
                    }
                }
            }
            SettingsCard("同时下载数") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (1..5).forEach { n ->
                        FilterChip(selected = concurrency == n, onClick = { vm.setConcurrency(n) }, label = { Text("$n") })
                    }
                }
            }
            SettingsCard("下载目录") {
                OutlinedTextField(
                    value = dirInput,
                    onValueChange = { dirInput = it },
                    label = { Text("目录名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "文件保存在 Download/$downloadDir",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { vm.setDownloadDir(dirInput.trim()) }) { Text("保存目录") }
                }
            }
            SettingsCard("边下边播缓存") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "播放在线视频时同时缓存到本地",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    Switch(checked = cacheVideo, onCheckedChange = { vm.setCacheVideo(it) })
                }
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            content()
        }
    }
}
