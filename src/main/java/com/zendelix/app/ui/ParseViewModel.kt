/*
 * Drives a link-parsing screen. Pasted text is split into URLs and written to a persistent queue
 * through the parse repository. A single drain loop then consumes that queue one entry at a time.
 * Each finished parse replaces the shown result, which keeps its queue id so the entry can later
 * be re-parsed, probed before playback, or passed to the download repository. The init block and
 * every path that adds or retries entries call drainQueue afterwards.
 */
package com.zendelix.app.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.ParseData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 视频解析页：多链接粘贴入队 → 后台按序解析 → 单条查看结果。
 * 队列可通过 [viewQueueItem] 查看结果详情；失败条目可重试/删除。
 */
class ParseViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Unknown keys are ignored, so stored result JSON with fields that ParseData lacks still
     * decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /** 防止同一入队条目反复自动重新解析导致循环。 */
    private val autoReparsedQueueIds = mutableSetOf<String>()

    /** 解析队列。 */
    val queue: StateFlow<List<ParseQueueEntity>> = container.parseRepository.queue
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _input = MutableStateFlow(ParseInputState())
    val input: StateFlow<ParseInputState> = _input.asStateFlow()
    private val _result = MutableStateFlow(ParseResultState())
    val result: StateFlow<ParseResultState> = _result.asStateFlow()
    /**
     * A second drainQueue call returns at once while this is true. Its work is still covered
     * because the running loop keeps asking nextPending until it gets null.
     */
    private var draining = false

    init {
        // 重置滞留的解析状态，然后继续消费队列
        viewModelScope.launch {
            // The reset finishes before drainQueue starts, since both run in order inside one
            // coroutine.
            container.parseRepository.resetParsing()
            drainQueue()
        }
    }

    fun updateText(value: String) {
        _input.value = _input.value.copy(text = value)
    }

    /** 把输入按换行/空格/逗号拆成多条链接，入队，逐条串行解析。 */
    fun parse() {
        val links = _input.value.text
            .split('\n', ' ', ',', '，')
            .map { it.trim() }
            .filter { it.startsWith("http") }
            .distinct()
        if (links.isEmpty()) {
            _input.value = _input.value.copy(error = "请输入有效的链接")
            return
        }
        viewModelScope.launch {
            // The text is emptied only once enqueue returns, and draining starts after that so
            // nextPending can see the new rows.
            _input.value = _input.value.copy(loading = true, error = null)
            container.parseRepository.enqueue(links)
            _input.value = _input.value.copy(loading = false, text = "")
            drainQueue()
        }
    }

    /** 串行消费 pending 条目；到底自动停止。new 入队时会被后续调用继续。 */
    private fun drainQueue() {
        if (draining) return
        draining = true
        viewModelScope.launch {
            while (true) {
                val next = container.parseRepository.nextPending() ?: break
                // The entry is marked before the network parse, so queue observers see it as in
                // progress for the whole call.
                container.parseRepository.markParsing(next.id)
                try {
                    // getOrThrow turns a failed Result into an exception, so repository failures
                    // and thrown errors both reach markError.
                    val outcome = container.parseRepository.parse(next.url).getOrThrow()
                    // With several queued links, each success replaces the previous result, so the
                    // latest finished entry is the one displayed.
                    container.parseRepository.markSuccess(next.id, outcome)
                    // 解析完成后自动展示结果
                    _result.value = ParseResultState(
                        data = outcome.data,
                        provider = outcome.provider,
                        recordId = outcome.recordId,
                        queueId = next.id,
                        sourceUrl = next.url,
                    )
                } catch (e: Exception) {
                    container.parseRepository.markError(next.id, e.readable())
                    // The whole state is replaced and queueId becomes null. Until another result
                    // is loaded, reparseCurrent is ignored and checkPlaybackUrl cannot auto
                    // re-parse.
                    _result.value = ParseResultState(message = e.readable())
                }
            }
            draining = false
        }
    }

    /** 重试某条失败条目。 */
    fun retry(id: String) {
        viewModelScope.launch {
            // The entry is made pending before drainQueue runs, so the loop finds it.
            container.parseRepository.retry(id)
            drainQueue()
        }
    }

    fun remove(id: String) {
        viewModelScope.launch { container.parseRepository.remove(id) }
    }

    fun clearDone() {
        viewModelScope.launch { container.parseRepository.clearDone() }
    }

    /** 把给定地址加入下载队列。 */
    fun download(title: String?, url: String) {
        if (url.isBlank()) {
            _result.value = _result.value.copy(message = "没有可下载的地址")
            return
        }
        viewModelScope.launch {
            runCatching {
                // The title is cut to 60 characters, and a null or blank title falls back to the
                // fixed default. fileNameFor receives this same title.
                val safeTitle = title?.take(60)?.takeIf { it.isNotBlank() } ?: "六合下载"
                container.downloadRepository.enqueue(
                    safeTitle,
                    url,
                    filename = fileNameFor(safeTitle, url),
                )
            }.onSuccess {
                _result.value = _result.value.copy(
                    message = "已加入下载队列 · 可在「我的 → 下载管理」查看",
                )
            }.onFailure {
                _result.value = _result.value.copy(message = it.message ?: "加入下载队列失败")
            }
        }
    }

    /** 把该条已解析结果装载为当前结果。 */
    fun viewQueueItem(id: String) {
        // The queue is shared eagerly, so value is the latest snapshot. An unknown id, or a
        // missing or undecodable resultJson, leaves the current result unchanged.
        val item = queue.value.firstOrNull { it.id == id } ?: return
        val data = item.resultJson?.let {
            runCatching { json.decodeFromString(ParseData.serializer(), it) }.getOrNull()
        } ?: return
        _result.value = ParseResultState(
            data = data,
            provider = item.provider,
            recordId = item.recordId,
            queueId = item.id,
            sourceUrl = item.url,
        )
    }

    /** 重新解析当前结果对应的队列条目。 */
    fun reparseCurrent() {
        // Only a result loaded from a queue entry carries a queueId. Error results and dismissed
        // results make this call a no-op.
        val id = _result.value.queueId ?: return
        viewModelScope.launch {
            // This message stays until the drain loop replaces the whole result with the new
            // outcome or error.
            _result.value = _result.value.copy(message = "正在重新解析…")
            container.parseRepository.retry(id)
            drainQueue()
        }
    }

    /**
     * 播放前预检播放地址。返回 true 才允许直接播放。
     * 不可用时，每个队列条目最多自动重新解析一次，并返回 false。
     */
    suspend fun checkPlaybackUrl(url: String): Boolean {
        if (url.isBlank()) return false
        if (container.downloadEngine.probe(url)) return true
        val id = _result.value.queueId ?: run {
            _result.value = _result.value.copy(message = "播放链接不可用")
            return false
        }
        // 死链尝试自动重新解析，最多一次/进程内同一条目
        if (!autoReparsedQueueIds.add(id)) {
            _result.value = _result.value.copy(message = "播放链接仍不可用，请手动重新解析")
            return false
        }
        _result.value = _result.value.copy(message = "播放链接可能已过期，正在自动重新解析…")
        container.parseRepository.retry(id)
        drainQueue()
        // Returns false even though re-parsing has started; the fresh URL arrives later through
        // result.
        return false
    }

    fun downloadQueueItem(id: String) {
        val item = queue.value.firstOrNull { it.id == id } ?: return
        val data = decodeQueueResult(item) ?: return
        // Only the first transfer source is used, and a null or blank one just sets a message.
        val url = data.transferSources().firstOrNull()
        if (url.isNullOrBlank()) {
            _result.value = _result.value.copy(message = "没有可下载的地址")
            return
        }
        viewModelScope.launch {
            runCatching {
                val safeTitle = data.title?.take(60)?.takeIf { it.isNotBlank() } ?: "六合下载"
                container.downloadRepository.enqueue(
                    safeTitle,
                    url,
                    filename = fileNameFor(safeTitle, url),
                )
            }.onSuccess {
                _result.value = _result.value.copy(
                    message = "已加入下载队列 · 可在「我的 → 下载管理」查看",
                )
            }.onFailure {
                _result.value = _result.value.copy(message = it.message ?: "加入下载队列失败")
            }
        }
    }

    fun downloadAll() {
        // Only "success" entries whose results decode are kept; the entry half of each pair is not
        // used later.
        val items = queue.value
            .filter { it.status == "success" }
            .mapNotNull { it to (decodeQueueResult(it) ?: return@mapNotNull null) }
        if (items.isEmpty()) {
            _result.value = _result.value.copy(message = "没有可下载的解析结果")
            return
        }
        viewModelScope.launch {
            var count = 0
            // A failed item is skipped and the rest go on; with none added, its failure is shown.
            var failure: Throwable? = null
            items.forEach { (_, data) ->
                val url = data.transferSources().firstOrNull() ?: return@forEach
                val safeTitle = data.title?.take(60)?.takeIf { it.isNotBlank() } ?: "六合下载"
                runCatching {
                    container.downloadRepository.enqueue(
                        safeTitle,
                        url,
                        filename = fileNameFor(safeTitle, url),
                    )
                }.onSuccess { count++ }.onFailure { failure = it }
            }
            // One successful enqueue outweighs any failures. A failure message shows only when
            // none succeeded, and it is the last failure seen.
            _result.value = _result.value.copy(
                message = if (count > 0) {
                    "已加入下载队列：$count 个 · 可在「我的 → 下载管理」查看"
                } else if (failure != null) {
                    // failure is a var captured by a lambda, so the compiler cannot smart-cast it,
                    // hence the safe call.
                    failure?.message ?: "加入下载队列失败"
                } else {
                    "没有可下载的地址"
                },
            )
        }
    }

    /** The title plus the extension of the url's last path segment; null (the default .mp4) without one. */
    private fun fileNameFor(title: String, url: String): String? =
        Uri.parse(url).lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.length in 2..4 }?.let { "$title.$it" }

    /**
     * Returns null for a missing resultJson or a decode error.
     */
    private fun decodeQueueResult(item: ParseQueueEntity): ParseData? =
        item.resultJson?.let { runCatching { json.decodeFromString(ParseData.serializer(), it) }.getOrNull() }

    fun dismissResult() {
        // queueId is cleared as well, so reparseCurrent and the auto re-parse stop applying to the
        // old entry.
        _result.value = ParseResultState()
    }

    /** 清掉结果消息。 */
    fun consumeResultMessage() {
        _result.value = _result.value.copy(message = null)
    }
}
