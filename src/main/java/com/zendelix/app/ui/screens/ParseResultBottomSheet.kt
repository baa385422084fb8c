/*
 * Shows one parse result in a full-height modal bottom sheet. It has three sections, and each is
 * drawn only when its data is present: a video preview with quality chips and download buttons, a
 * swipeable image gallery with per-page live-photo playback and downloads, and selectable text.
 * Every download goes through onDownload with a file name built from the title plus a suffix.
 * Every playback goes through the local play lambda, which waits for onRecheckResultUrl before
 * calling onPlay.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zendelix.app.domain.videoOptions
import com.zendelix.app.ui.ParseResultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Result of one parse: video options (preview + quality + download), the image gallery with its
 * live photos, and the text. [onDownload] takes (url, file name without extension); [onPlay]
 * opens the player after [onRecheckResultUrl] found the url playable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ParseResultSheet(
    state: ParseResultState,
    onDismiss: () -> Unit,
    onDownload: (url: String, name: String) -> Unit,
    onPlay: (url: String, title: String?, position: Long) -> Unit,
    onReparse: () -> Unit,
    onRecheckResultUrl: suspend (url: String) -> Boolean,
) {
    // A message alone is shown as a toast by the screen.
    val data = state.data ?: return
    // The scope is tied to the sheet's composition, so a url check still running when the sheet
    // leaves the screen is cancelled and onPlay is never reached.
    val scope = rememberCoroutineScope()
    // File names start with the title, or with the view model's default name.
    val title = data.title?.takeIf { it.isNotBlank() } ?: "六合下载"
    // Recomputed only when data changes. An empty list hides the whole video section, including
    // the cover and its buttons.
    val options = remember(data) { data.videoOptions() }
    // Index into options. It is reset to 0 whenever data changes, so a choice from an earlier
    // result does not carry over.
    var selected by remember(data) { mutableIntStateOf(0) }
    // Navigation to the player must happen on the main thread, whatever thread ended the check.
    val play: (String) -> Unit = { url -> scope.launch(Dispatchers.Main) { if (onRecheckResultUrl(url)) onPlay(url, data.title, 0L) } }

    // skipPartiallyExpanded opens the sheet straight to full height. Swiping it away or tapping
    // outside calls onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Blank titles are hidden here, but file names still use the fallback in title, and
            // onPlay still receives the raw data.title.
            data.title?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            // Null and blank parts are dropped before joining, e.g. author "A" with platform "B"
            // gives "A · B", and a blank platform gives "A".
            val meta = listOfNotNull(data.author, data.platform).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotBlank()) {
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            if (options.isNotEmpty()) {
                // coerceIn keeps the read inside the list, e.g. a selected value of 3 with two
                // options reads index 1.
                val option = options[selected.coerceIn(0, options.lastIndex)]
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(MaterialTheme.shapes.medium)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    data.cover?.let {
                        AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // Plays whichever option is selected now, so switching a chip changes what
                    // both this button and the video download use.
                    IconButton(onClick = { play(option.url) }, content = ParseResultSheetContents.fullscreenIcon)
                }
                if (options.size > 1) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        options.forEachIndexed { i, o ->
                            FilterChip(selected = i == selected, onClick = { selected = i }, label = { Text(o.label) })
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The video is saved under the bare title, e.g. "X" for a title of "X". The
                    // cover button beside it uses "X_封面".
                    Button(onClick = { onDownload(option.url, title) }, content = ParseResultSheetContents.downloadVideoContent)
                    data.cover?.takeIf { it.isNotBlank() }?.let { cover ->
                        OutlinedButton(onClick = { onDownload(cover, "${title}_封面") }, content = ParseResultSheetContents.downloadCoverContent)
                    }
                }
            }

            if (data.images.isNotEmpty()) {
                val pager = rememberPagerState { data.images.size }
                // Pages use ContentScale.Fit on black, so each image is shown whole inside the
                // fixed 280 dp height.
                Box(modifier = Modifier.fillMaxWidth().height(280.dp).clip(MaterialTheme.shapes.medium)) {
                    HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                        AsyncImage(
                            model = data.images[page],
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().background(Color.Black),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    if (data.images.size > 1) {
                        Surface(
                            modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
                            shape = MaterialTheme.shapes.small,
                            color = Color.Black.copy(alpha = 0.45f),
                            content = ParseResultSheetContents.swipeHint,
                        )
                    }
                }
                // Reading currentPage here makes the counter, the live button and the
                // current-image download follow each swipe.
                val page = pager.currentPage
                // A null result means this page shows no live button, and its download skips the
                // live file.
                val live = data.liveUrlAt(page)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The counter is one-based, e.g. the first of three images shows "1 / 3".
                    Text("${page + 1} / ${data.images.size}", style = MaterialTheme.typography.labelMedium)
                    // A live photo plays its motion video in the player.
                    if (live != null) TextButton(onClick = { play(live) }) { Text("实况") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saves the current image as "<title>_<n>" with a one-based n, then its live
                    // video as "<title>_<n>_live" if there is one. For example, page index 1 with
                    // title "X" gives "X_2" and "X_2_live".
                    Button(
                        onClick = {
                            onDownload(data.images[page], "${title}_${page + 1}")
                            live?.let { onDownload(it, "${title}_${page + 1}_live") }
                        },
                        content = ParseResultSheetContents.downloadCurrentContent,
                    )
                    // Calls onDownload once per image and once more per live url, in page order.
                    // Three images with a live photo on the second make four calls.
                    OutlinedButton(
                        onClick = {
                            data.images.forEachIndexed { i, url ->
                                onDownload(url, "${title}_${i + 1}")
                                data.liveUrlAt(i)?.let { onDownload(it, "${title}_${i + 1}_live") }
                            }
                        },
                        content = ParseResultSheetContents.downloadAllContent,
                    )
                }
            }

            // Null text hides this block. The selection container lets the user select and copy
            // the text.
            data.textContent?.let { text ->
                SelectionContainer { Text(text, style = MaterialTheme.typography.bodyMedium) }
            }

            // onReparse is only forwarded here. Whether the sheet closes afterwards depends on how
            // the caller changes its state.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onReparse) { Text("重新解析") }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}
