package com.zendelix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.data.remote.dto.CarouselItemDto
import com.zendelix.app.domain.Tool
import com.zendelix.app.domain.User
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.AuthViewModel
import com.zendelix.app.ui.HomeViewModel
import com.zendelix.app.ui.SettingsViewModel
import com.zendelix.app.ui.ToolsUiState
import com.zendelix.app.ui.ToolsViewModel
import com.zendelix.app.ui.components.ZendelixDrawer
import com.zendelix.app.ui.components.toolIcon
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(nav: NavHostController, factory: AppViewModelFactory, onRequireLogin: () -> Unit) {
    val homeVm: HomeViewModel = viewModel(factory = factory)
    val toolsVm: ToolsViewModel = viewModel(factory = factory)
    val settingsVm: SettingsViewModel = viewModel(factory = factory)
    val authVm: AuthViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val userState = authVm.user.collectAsState()
    val sentenceState = homeVm.sentence.collectAsState()
    val carouselState = homeVm.carousel.collectAsState()
    val toolsState = toolsVm.state.collectAsState()
    val mode by settingsVm.themeMode.collectAsState()
    val dark = when (mode) {
        SettingsStore.THEME_DARK -> true
        SettingsStore.THEME_LIGHT -> false
        else -> isSystemInDarkTheme()
    }
    LaunchedEffect(Unit) { homeVm.loadSentence() }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ZendelixDrawer(
                user = userState.value,
                currentRoute = "home",
                onNavigate = { route ->
                    scope.launch { drawerState.close() }
                    if (route != "home") nav.navigate(route)
                },
                onLogin = { scope.launch { drawerState.close() }; onRequireLogin() },
                onLogout = { scope.launch { drawerState.close() }; authVm.logout() },
            )
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            IconButton(onClick = { scope.launch { drawerState.open() } }, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) {
                Icon(Icons.Filled.Menu, contentDescription = "菜单")
            }
            val content = HomeGridContent(
                dark, settingsVm, userState, homeVm, nav, sentenceState, carouselState, toolsVm, context, toolsState,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { content(this) }
        }
    }
}

/** Grid content of the home screen: header, parse hero, carousel, pinned tools, then the other tools. */
fun homeGridContent(
    dark: Boolean,
    settingsVm: SettingsViewModel,
    userState: State<User?>,
    homeVm: HomeViewModel,
    navController: NavHostController,
    sentenceState: State<String?>,
    carouselState: State<List<CarouselItemDto>>,
    toolsVm: ToolsViewModel,
    context: Context,
    toolsState: State<ToolsUiState>,
    scope: LazyGridScope,
) {
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    scope.item(key = "header", span = full) { with(HomeHeaderItem(dark, settingsVm, userState)) { invoke() } }
    scope.item(key = "hero", span = full) { with(ParseHeroItem(homeVm, navController, sentenceState)) { invoke() } }
    scope.item(key = "carousel", span = full) { with(CarouselItem(navController, toolsVm, context, carouselState)) { invoke() } }
    scope.item(key = "section", span = full) { with(ToolsSectionHeaderItem(navController)) { invoke() } }
    scope.item(key = "stacked", span = full) { with(StackedCarouselItem(toolsVm, navController, toolsState)) { invoke() } }
    // The pinned tools sit in the stacked carousel; the grid below takes the next tools of the list.
    val pinned = toolsState.value.pinnedTools()
    val quick: List<Any> = toolsState.value.tools.filterNot { it in pinned }.take(8)
    scope.items(
        quick.size,
        key = QuickToolsKey({ (it as Tool).id }, quick),
        span = QuickToolsSpan({ GridItemSpan(1) }, quick),
        contentType = QuickToolsContentType({ "quick-tool" }, quick),
    ) { index -> with(QuickToolsItem(quick, toolsVm, navController)) { invoke(index) } }
}

@Composable
fun HomeHeader(nickname: String?, dark: Boolean, onToggleTheme: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                if (nickname == null) "你好" else "你好，$nickname",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text("今天想做点什么？", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onToggleTheme) {
            Icon(
                if (dark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                contentDescription = if (dark) "浅色模式" else "深色模式",
            )
        }
    }
}

@Composable
fun ParseHero(sentence: String?, onRefreshSentence: () -> Unit, onOpenParse: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("视频去水印解析", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    sentence ?: "…",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                IconButton(onClick = onRefreshSentence) { Icon(Icons.Filled.Refresh, contentDescription = "换一句") }
            }
            Button(onClick = onOpenParse, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Search, null)
                Spacer(Modifier.width(6.dp))
                Text("开始解析")
            }
        }
    }
}

@Composable
fun HomeCarousel(items: List<CarouselItemDto>, onItemClick: (CarouselItemDto) -> Unit) {
    if (items.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items, key = { it.id.ifEmpty { it.title } }) { item ->
            Card(
                modifier = Modifier.width(280.dp).height(140.dp).clickable { onItemClick(item) },
                shape = RoundedCornerShape(20.dp),
            ) {
                Box(Modifier.fillMaxSize()) {
                    if (item.image.isNotBlank()) {
                        AsyncImage(
                            model = item.image,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                        Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        if (item.subtitle.isNotBlank()) {
                            Text(item.subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/** Opens [link] in the browser or whichever app handles it; a link nothing can open is ignored. */
fun openExternalLink(context: Context, link: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
fun SectionHeader(title: String, trailing: String, onTrailing: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onTrailing) { Text(trailing) }
    }
}

/**
 * Cards stacked on top of each other: the front card opens its tool, a horizontal swipe brings the
 * next one to the front. The cards behind show only their edge.
 */
@Composable
fun StackedCarousel(tools: List<Tool>, onToolClick: (Tool) -> Unit) {
    if (tools.isEmpty()) return
    var front by remember(tools) { mutableIntStateOf(0) }
    val depth = minOf(tools.size, 3)
    Box(
        Modifier.fillMaxWidth().height(112.dp).pointerInput(tools) {
            var dragged = 0f
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f },
                onDragEnd = {
                    if (dragged < -60f) front = (front + 1) % tools.size
                    if (dragged > 60f) front = (front - 1 + tools.size) % tools.size
                },
            ) { _, amount -> dragged += amount }
        },
    ) {
        for (layer in depth - 1 downTo 0) {
            val tool = tools[(front + layer) % tools.size]
            Surface(
                modifier = Modifier
                    .offset(x = (layer * 10).dp, y = (layer * 6).dp)
                    .scale(1f - layer * 0.05f)
                    .fillMaxWidth()
                    .height(96.dp)
                    .then(if (layer == 0) Modifier.clickable { onToolClick(tool) } else Modifier),
                shape = RoundedCornerShape(20.dp),
                color = if (layer == 0) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                tonalElevation = (3 - layer).dp,
                shadowElevation = 2.dp,
            ) {
                if (layer == 0) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(toolIcon(tool.id, tool.icon), null, Modifier.size(36.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(tool.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text(tool.description, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun QuickTool(tool: Tool, onOpen: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onOpen).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(48.dp)) {
            Box(contentAlignment = Alignment.Center) { Icon(toolIcon(tool.id, tool.icon), contentDescription = null) }
        }
        Spacer(Modifier.height(6.dp))
        Text(tool.name, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
