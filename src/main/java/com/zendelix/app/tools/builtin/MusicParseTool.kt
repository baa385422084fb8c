/*
 * Builds a Compose screen that either searches songs by keyword or parses pasted share text
 * through MusicViewModel, lists the results, and plays the chosen song's resolved URL in a single
 * ExoPlayer. The view model's state drives the screen: results, loading flags, playingUrl, lyric
 * lines and one-shot messages flow down, while clicks call back into the view model. One effect
 * swaps the player's media whenever playingUrl changes. A second effect polls the playback
 * position every 400 ms to highlight and scroll to the matching lyric line, and a disposable
 * effect releases the player when the screen leaves composition.
 */
package com.zendelix.app.tools.builtin

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.zendelix.app.ZendelixApp
import com.zendelix.app.domain.MusicSong
import com.zendelix.app.ui.MusicViewModel
import com.zendelix.app.util.Lrc
import kotlinx.coroutines.delay

/**
 * 音乐解析：关键词搜索或分享链接解析，可试听、下载，并随播放进度滚动歌词。
 */
@Composable
fun MusicParseToolScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so search results and
    // playback state survive recomposition; the factory is built from the app-wide container.
    val viewModel: MusicViewModel = viewModel(factory = MusicViewModel.factory(ZendelixApp.container))
    // Every branch below reads this snapshot, so any emission from the view model's state
    // recomposes the whole screen.
    val uiState by viewModel.state.collectAsState()

    // Both modes share this text, so switching modes keeps whatever was typed.
    var keyword by remember { mutableStateOf("") }
    /**
     * 输入框模式：`false` = 关键词搜索（结果列表），`true` = 分享链接解析。
     */
    var linkMode by remember { mutableStateOf(false) }

    /** 播放器实例。 */
    var player by remember { mutableStateOf<ExoPlayer?>(null) }

    /** 当前播放歌词行索引，每 400ms 轮询更新。 */
    var currentLyricIndex by remember { mutableIntStateOf(-1) }
    // Shared between the lyric LazyColumn and the polling effect, which scrolls it to the current
    // line.
    val lyricListState = rememberLazyListState()
    val clipboardManager = LocalClipboardManager.current
    /** 复制菜单是否展开。 */
    var copyMenuOpen by remember { mutableStateOf(false) }
    // Remembered per context and clipboard so the same lambda is reused across recompositions.
    // Null or blank content never touches the clipboard; copyText(null, "接口") only shows the
    // "暂无可复制的接口" toast.
    val copyText: (String?, String) -> Unit = remember(context, clipboardManager) {
        { content: String?, label: String ->
            if (content != null && content.isNotBlank()) {
                clipboardManager.setText(AnnotatedString(content))
                Toast.makeText(context, "已复制$label", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "暂无可复制的$label", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // 直链变化时换流；直链为空时停止播放
    LaunchedEffect(uiState.playingUrl) {
        val url = uiState.playingUrl
        // A null URL only stops playback and keeps the instance for the next song; only the
        // dispose handler releases it.
        if (url == null) {
            player?.stop()
            return@LaunchedEffect
        }
        // The player is built lazily on the first non-null URL and then reused for every later
        // song; repeat is off, so each track plays once.
        if (player == null) {
            player = ExoPlayer.Builder(context).build().also { it.repeatMode = Player.REPEAT_MODE_OFF }
        }
        // setMediaItem replaces whatever was loaded. prepare starts loading the new item, and play
        // lets it start as soon as it is ready.
        player?.setMediaItem(MediaItem.fromUri(url))
        player?.prepare()
        player?.play()
    }
    // Keyed on Unit, so onDispose runs only when the screen leaves composition. Nulling the
    // variable keeps later code from calling a released player.
    DisposableEffect(Unit) {
        onDispose {
            player?.release()
            player = null
        }
    }
    // 进度同步：按播放位置定位当前歌词行，并滚动到该行
    LaunchedEffect(uiState.playingUrl, uiState.lyricLines) {
        // The effect restarts when either the URL or the lyric lines change, so a new song or
        // freshly loaded lyrics restart the loop, and the old loop is cancelled with its effect.
        val lines = uiState.lyricLines
        // The player is read once, and the loop keeps polling this same instance until the effect
        // restarts.
        val p = player
        // Resetting to -1 removes the bold highlight whenever nothing is playing or there are no
        // lyrics.
        if (uiState.playingUrl == null || p == null || lines.isEmpty()) {
            currentLyricIndex = -1
            return@LaunchedEffect
        }
        while (true) {
            // Clamping keeps the lookup from receiving a negative position before the player
            // reports one.
            val pos = p.currentPosition.coerceAtLeast(0L)
            val newIndex = Lrc.indexAt(lines, pos)
            // State is written and the list scrolled only when the line changes. At 12 300 ms and
            // again at 12 700 ms inside the same line, nothing is re-animated.
            if (newIndex != currentLyricIndex) {
                currentLyricIndex = newIndex
                // A negative index still clears the highlight but never scrolls. runCatching keeps
                // a failed scroll from ending the polling loop.
                if (newIndex >= 0) runCatching { lyricListState.animateScrollToItem(newIndex) }
            }
            // With a 400 ms poll, the highlight can trail the audio by up to that long.
            delay(400)
        }
    }

    ToolContent(modifier) {
        ToolLabel("音乐解析")
        // The hint text follows the mode, so it changes as soon as a chip is tapped.
        ToolHint(
            if (linkMode) "粘贴网易云 / 汽水 / 酷我的分享链接或文案，直接解析播放。"
            else "搜索全网音乐并试听、下载，仅作个人学习用途。",
        )
        // 模式切换：chip 互斥高亮
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The two chips act as one toggle: each writes linkMode, and exactly one of them is
            // selected at any time.
            FilterChip(
                selected = !linkMode,
                onClick = { linkMode = false },
                label = { Text("关键词搜索") },
            )
            FilterChip(
                selected = linkMode,
                onClick = { linkMode = true },
                label = { Text("分享链接解析") },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Link mode allows several lines so a whole pasted share message fits; keyword mode
            // stays single-line.
            ToolTextField(
                value = keyword,
                onValueChange = { keyword = it },
                label = if (linkMode) "粘贴分享链接 / 文案" else "歌曲名 / 歌手",
                modifier = Modifier.weight(1f),
                singleLine = !linkMode,
            )
            Spacer(Modifier.width(8.dp))
            // The same button dispatches parseLink or search by mode. It is disabled while either
            // request is in flight, so it cannot start a second one.
            Button(
                onClick = { if (linkMode) viewModel.parseLink(keyword) else viewModel.search(keyword) },
                enabled = !uiState.loading && !uiState.parsingLink,
            ) { Text("搜索") }
        }
        // 解析源 chip 行 —— 仅关键词模式展示
        if (!linkMode && uiState.sources.isNotEmpty()) {
            // Source chips appear only in keyword mode once sources exist. Items are keyed by
            // source id, and the leading chip selects null, which the label shows as random.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 「随机」chip
                item {
                    FilterChip(
                        selected = uiState.selectedSource == null,
                        onClick = { viewModel.selectSource(null) },
                        label = { Text("随机") },
                    )
                }
                // 各解析源 chip
                items(uiState.sources, key = { it.source }) { src ->
                    FilterChip(
                        selected = uiState.selectedSource == src.source,
                        onClick = { viewModel.selectSource(src.source) },
                        label = { Text(src.name) },
                    )
                }
            }
        }
        // One progress bar covers both the search and the link-parse flags.
        if (uiState.loading || uiState.parsingLink) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // A notice replaces nothing else; it is shown as an extra hint above the results.
        uiState.notice?.let { ToolHint(it) }

        // ── 播放面板 ────────────────
        if (uiState.playingUrl != null) {
            // The whole player panel, including the lyrics, exists only while a playing URL is
            // set.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // 标题 + 两个复制入口（左标题、右「复歌词 / 复接口」）
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("正在播放", color = MaterialTheme.colorScheme.primary)
                        // 歌曲信息：优先 title，为空时用"解析中…"占位
                        Text(
                            uiState.playingTitle.orEmpty().ifBlank { "解析中…" },
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // 复歌词按钮：带 DropdownMenu（仅歌词 / 原文 + 翻译）
                    Box {
                        // Copying is disabled until lyric lines exist; the button only opens the
                        // menu, and each menu item closes it before copying.
                        TextButton(onClick = { copyMenuOpen = true }, enabled = uiState.lyricLines.isNotEmpty()) {
                            Text("复歌词")
                        }
                        DropdownMenu(expanded = copyMenuOpen, onDismissRequest = { copyMenuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("仅歌词") },
                                onClick = {
                                    copyMenuOpen = false
                                    copyText(viewModel.plainLyrics(), "歌词")
                                },
                            )
                            // The bilingual option appears only when at least one line carries a
                            // translation.
                            if (uiState.lyricLines.any { it.translation != null }) {
                                DropdownMenuItem(
                                    text = { Text("原文 + 翻译") },
                                    onClick = {
                                        copyMenuOpen = false
                                        copyText(viewModel.plainLyricsWithTranslation(), "歌词")
                                    },
                                )
                            }
                        }
                    }
                    // 复接口：复制当前接口地址
                    TextButton(
                        onClick = { copyText(viewModel.currentApiUrl(), "接口") },
                        enabled = viewModel.currentApiUrl() != null,
                    ) { Text("复接口") }
                }
            }
            // 歌词面板：加载中 / 无歌词 / 歌词列表
            when {
                // Branch order matters: "loading" shows only while no lines are present. Once
                // lines arrive they are displayed even if loadingLyric is still true.
                uiState.loadingLyric && uiState.lyricLines.isEmpty() -> ToolHint("歌词加载中…")
                uiState.lyricLines.isEmpty() -> ToolHint("暂无歌词")
                else -> Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    // The fixed 320 dp height gives the lazy list bounded space inside the
                    // surrounding layout.
                    LazyColumn(
                        state = lyricListState,
                        modifier = Modifier.fillMaxWidth().height(320.dp).padding(vertical = 8.dp),
                    ) {
                        // Items are index-based, so row i matches lyricLines[i], currentLyricIndex
                        // and the index passed to animateScrollToItem.
                        items(uiState.lyricLines.size) { i ->
                            val line = uiState.lyricLines[i]
                            val isCurrent = i == currentLyricIndex
                            // 原文行；有翻译时下方加一行淡色翻译
                            Text(
                                text = line.text,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                minLines = 1,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            )
                            // A faded translation row is added only under lines whose translation
                            // is non-null.
                            line.translation?.let { translation ->
                                Text(
                                    text = translation,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
        // 搜索结果列表按序渲染
        uiState.results.forEach { song ->
            MusicRow(
                song = song,
                resolving = uiState.resolvingId == song.id,
                onPlay = { viewModel.play(song) },
                onDownload = { viewModel.download(song) },
            )
        }
        // The prompt appears only in the idle empty state: no results, no request loading and no
        // notice.
        if (uiState.results.isEmpty() && !uiState.loading && uiState.notice == null) {
            ToolHint("输入关键词后点击搜索。")
        }
    }

    // 一次性提示消息 → toast
    uiState.message?.let { msg ->
        LaunchedEffect(msg) {
            // Keyed on the message text, so each new message shows one toast. consumeMessage then
            // clears it from state, which removes this effect.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }

}

/** 单行歌曲：封面 + 标题/歌手 + 试听 + 下载。 */
@Composable
private fun MusicRow(
    song: MusicSong,
    resolving: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
) {
    // Tapping anywhere on the row calls onPlay, the same as the play icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { onPlay() } // 整行点击即播放
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // Without a cover URL, a music-note icon fills the same 48 dp box.
            if (song.cover != null) {
                AsyncImage(model = song.cover, contentDescription = null, modifier = Modifier.size(48.dp))
            } else {
                Icon(Icons.Default.MusicNote, contentDescription = null)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(song.title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Text(song.author, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        // While this song's URL is being resolved, a spinner replaces both action buttons.
        if (resolving) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onPlay) { Icon(Icons.Default.PlayArrow, contentDescription = "试听") }
            IconButton(onClick = onDownload) { Icon(Icons.Default.Download, contentDescription = "下载") }
        }
    }
}
