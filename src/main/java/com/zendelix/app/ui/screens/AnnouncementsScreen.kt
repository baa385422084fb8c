package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zendelix.app.ZendelixApp
import com.zendelix.app.domain.Announcement
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.components.EmptyState
import com.zendelix.app.ui.readable

/** The backend's announcements, loaded once on entry; a warning is drawn on the tertiary container. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementsScreen(navController: NavHostController, factory: AppViewModelFactory) {
    // null while loading.
    val result by produceState<Result<List<Announcement>>?>(initialValue = null) {
        value = ZendelixApp.container.announcementRepository.list()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("公告") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { inner ->
        val list = result?.getOrNull()
        val error = result?.exceptionOrNull()
        when {
            result == null -> Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> EmptyState("公告加载失败", error.readable(), Modifier.padding(inner))
            list.isNullOrEmpty() -> EmptyState("暂无公告", "有新消息时会显示在这里", Modifier.padding(inner))
            else -> LazyColumn(
                Modifier.padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(list, key = { it.id }) { item ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = if (item.level == "warning") {
                            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
                        } else {
                            CardDefaults.cardColors()
                        }
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(item.title, style = MaterialTheme.typography.titleSmall)
                            item.content?.takeIf { it.isNotBlank() }?.let {
                                Text(it, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}
