/*
 * Builds the video-parse screen: a scrolling list with a header, the input card and the parse
 * queue, plus a result sheet shown over it. ParseScreen gets ParseViewModel and AuthViewModel from
 * the shared factory and collects their flows as Compose state. parseListContent takes those State
 * holders and fills the LazyColumn from them. QueueRow draws one queue entity and decides its
 * buttons from the status string and whether a stored result exists. Toasts and the result sheet
 * are driven by the view model's result state, and each message is handed back through
 * consumeResultMessage after it is shown.
 */
package com.zendelix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.domain.User
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.AuthViewModel
import com.zendelix.app.ui.ParseInputState
import com.zendelix.app.ui.ParseViewModel
import com.zendelix.app.ui.Routes
import com.zendelix.app.util.readClipboardText

@Composable
fun ParseScreen(
    navController: NavHostController,
    factory: AppViewModelFactory,
    onRequireLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both view models come from the same factory, so the parse and auth state seen here is
    // whatever that factory provides for this screen's owner.
    val model: ParseViewModel = viewModel(factory = factory)
    val authModel: AuthViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val user = authModel.user.collectAsState()
    val input = model.input.collectAsState()
    val queue = model.queue.collectAsState()
    val result by model.result.collectAsState()

    // hint and pasteInfo are remembered per composition, so they reset when the screen leaves
    // composition and live only in the UI, not in the view model.
    val hint = remember { mutableStateOf<String?>(null) }
    val pasteInfo = remember { mutableStateOf<String?>(null) }

    // Prefill an empty input with a link found on the clipboard
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the clipboard is checked once when the screen enters composition. It
        // only fills a blank input, so text the user already typed is never overwritten. Any
        // clipboard text containing "http" anywhere is accepted, not only text that starts with
        // it.
        if (input.value.text.isBlank()) {
            val text = readClipboardText(context)
            if (!text.isNullOrBlank() && text.contains("http")) {
                model.updateText(text)
                pasteInfo.value = "已从剪贴板读取链接，可直接解析"
            }
        }
    }

    // Keyed on the message, so a new message starts the effect again. Consuming it after the toast
    // stops the same text from being toasted on the next run of the effect.
    LaunchedEffect(result.message) {
        result.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.consumeResultMessage()
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // weight(1f) makes the list take the space left in the column after the result sheet below
        // it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ParseListContent(model, user, onRequireLogin, input, context, hint, pasteInfo, queue)
                .invoke(this)
        }

        // The sheet stays composed while either data or a message is present.
        if (result.data != null || result.message != null) {
            ParseResultSheet(
                state = result,
                onDismiss = { model.dismissResult() },
                onDownload = { url, name -> model.download(name, url) },
                onPlay = { url, title, position ->
                    val queueId = result.queueId
                    model.dismissResult()
                    navController.navigate(
                        Routes.player(url, title, position, queueId)
                    )
                },
                onReparse = { model.reparseCurrent() },
                onRecheckResultUrl = { url -> model.checkPlaybackUrl(url) },
            )
        }
    }
}

/**
 * The parse list: header, input card, queue header, then the queue rows or the empty hint.
 */
internal fun parseListContent(
    vm: ParseViewModel,
    userState: State<User?>,
    onRequireLogin: () -> Unit,
    inputState: State<ParseInputState>,
    context: Context,
    pasteHint: MutableState<String?>,
    pasteInfo: MutableState<String?>,
    queueState: State<List<ParseQueueEntity>>,
    scope: LazyListScope,
): Any? = with(scope) {
    // The queue is read once per call, so the empty check, the count and the keys all use the same
    // list snapshot.
    val queue = queueState.value
    item { ParseHeader() }
    item { ParseSurfaceItem(vm, userState, onRequireLogin, inputState, context, pasteHint, pasteInfo)(this) }
    item { ParseQueueHeaderItem(vm, queueState)(this) }
    if (queue.isEmpty()) {
        item { EmptyQueueHint() }
    } else {
        // Rows are keyed by entity id, so a row keeps its own composition state when entries
        // before it are added or removed.
        items(
            count = queue.size,
            key = ItemKeyAt({ (it as ParseQueueEntity).id }, queue),
            contentType = ItemContentTypeAt(DefaultItemContentType, queue),
        ) { i -> ParseQueueItemContent(queue, vm)(this, i) }
    }
}

/** Body of the input card: the text field, paste and parse buttons and their messages. */
@Composable
internal fun ParseSurfaceBody(
    vm: ParseViewModel,
    user: State<User?>,
    onRequireLogin: () -> Unit,
    input: State<ParseInputState>,
    context: Context,
    pasteHint: MutableState<String?>,
    pasteInfo: MutableState<String?>,
) {
    // Only forwards its arguments to parseScreenColumnContent and calls the result, so the input
    // card's layout lives in that function.
    parseScreenColumnContent(vm, user, onRequireLogin, input, context, pasteHint, pasteInfo)()
}

@Composable
internal fun ParseHeader() {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Text("视频解析", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "粘贴分享链接，多条链接会排队逐条解析",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun EmptyQueueHint() {
    Text(
        text = "队列为空，粘贴链接后点击「开始解析」",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

// Successful results older than this may carry expired playback links
private const val STALE_RESULT_MS = 6 * 60 * 60 * 1000L

@Composable
internal fun QueueRow(
    entity: ParseQueueEntity,
    onRetry: () -> Unit,
    onReparse: () -> Unit,
    onRemove: () -> Unit,
    onView: () -> Unit,
    onDownload: () -> Unit,
) {
    // A row is viewable when it succeeded or has a stored resultJson. An "error" row that still
    // has resultJson therefore keeps its view, download and reparse actions.
    val viewable = entity.status == "success" || entity.resultJson != null
    // Age is measured from createdAt. For example, a row created seven hours ago has an age of
    // 25,200,000 ms, which is over 21,600,000, so it counts as stale. The clock is read only
    // during composition, so a row on screen does not turn stale until it recomposes.
    val stale = entity.status == "success" &&
        System.currentTimeMillis() - entity.createdAt > STALE_RESULT_MS
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = viewable, onClick = onView),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) with one line lets a long URL give way, so the status chip keeps its
                // space.
                Text(
                    text = entity.url,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(8.dp))
                StatusChip(entity.status)
            }
            Spacer(Modifier.height(8.dp))
            // A status outside these four strings draws nothing here, while StatusChip still
            // labels it as failed.
            when (entity.status) {
                "parsing" -> {
                    Column {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text("解析中…", style = MaterialTheme.typography.labelSmall)
                    }
                }
                "success" -> {
                    Text("点击查看结果", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (stale) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "结果较久，链接可能已过期，若无法播放请重新解析",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                "error" -> {
                    Text(
                        entity.error ?: "解析失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                "pending" -> Text("等待中", style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Retry appears only for "error". The remove button is shown for every status,
                // including "parsing".
                if (entity.status == "error") {
                    TextButton(onClick = onRetry) { Text("重试") }
                }
                if (viewable) {
                    TextButton(onClick = onView) { Text("查看") }
                    TextButton(onClick = onDownload) { Text("下载") }
                    TextButton(onClick = onReparse) { Text("重新解析") }
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onRemove) {
                    Text("×")
                }
            }
        }
    }
}

@Composable
private fun StatusChip(status: String) {
    // Every status other than success, parsing or pending, including unknown values, is shown with
    // the failure label.
    val label = when (status) {
        "success" -> "完成"
        "parsing" -> "解析中"
        "pending" -> "等待"
        else -> "失败"
    }
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
