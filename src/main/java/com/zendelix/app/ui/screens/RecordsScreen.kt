/*
 * Shows the user's parse records in pages through RecordsViewModel. The first page is loaded with
 * refresh = true on entry, and further pages come from the load-more button. The when shows a
 * full-screen spinner, error or empty state only while no items are held. Once items exist,
 * loading and errors show inside the list instead. Each card can open the player or ask the view
 * model to delete its record.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.RecordsViewModel
import com.zendelix.app.ui.Routes
import com.zendelix.app.ui.components.EmptyState

/** The user's parse records from the backend, a page at a time; each can be played or deleted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordsScreen(navController: NavHostController, factory: AppViewModelFactory) {
    val vm: RecordsViewModel = viewModel(factory = factory)
    val state by vm.state.collectAsState()
    // Runs once on entering composition. It is the only call here that passes refresh = true; the
    // load-more button calls load() with its default.
    LaunchedEffect(Unit) { vm.load(refresh = true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("解析记录") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { inner ->
        when {
            // Order matters: loading is checked before error, so an empty list that is loading
            // shows the spinner even if an old error is set.
            state.items.isEmpty() && state.loading -> Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            state.items.isEmpty() && state.error != null -> EmptyState("记录加载失败", state.error, Modifier.padding(inner))
            state.items.isEmpty() -> EmptyState("暂无解析记录", "解析过的链接会显示在这里", Modifier.padding(inner))
            else -> LazyColumn(
                Modifier.padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys are record ids, so they must be unique across all loaded pages, or the lazy
                // list throws.
                items(state.items, key = { it.id }) { record ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A null or blank cover url draws no thumbnail.
                            record.cover?.takeIf { it.isNotBlank() }?.let {
                                AsyncImage(
                                    model = it,
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp).clip(MaterialTheme.shapes.small),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                // Blank titles show "未命名", and long titles are cut at two lines.
                                Text(record.title?.takeIf { it.isNotBlank() } ?: "未命名", style = MaterialTheme.typography.titleSmall, maxLines = 2)
                                // createdAt is shown as given, e.g. author "A", a blank platform
                                // and createdAt "T" give "A · T".
                                val meta = listOfNotNull(record.author, record.platform, record.createdAt).filter { it.isNotBlank() }
                                if (meta.isNotEmpty()) {
                                    Text(meta.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                Row {
                                    // Only records with a non-blank video url can be played. The
                                    // route is built from that url and the record title.
                                    record.videoUrl?.takeIf { it.isNotBlank() }?.let { url ->
                                        TextButton(onClick = { navController.navigate(Routes.player(url, record.title)) }) { Text("播放") }
                                    }
                                    // Delete only forwards the id. The card disappears only when
                                    // state.items no longer holds the record.
                                    TextButton(onClick = { vm.delete(record.id) }) { Text("删除") }
                                }
                            }
                        }
                    }
                }
                // Once items exist, a load error is added as a line below them instead of
                // replacing the list.
                state.error?.let { err ->
                    item { Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
                // The button appears only while hasMore is true. It is disabled during loading, so
                // taps during a load do nothing.
                if (state.hasMore) {
                    item {
                        TextButton(onClick = { vm.load() }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                            Text(if (state.loading) "加载中…" else "加载更多")
                        }
                    }
                }
            }
        }
    }
}
