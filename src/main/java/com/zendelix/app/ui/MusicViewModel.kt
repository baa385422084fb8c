/*
 * Drives a music screen: it searches by keyword, parses shared links, resolves playable URLs and
 * lyrics, and queues downloads through the repositories held by the container. Every result lands
 * in one MusicUiState flow, which the UI observes. Each action launches a coroutine that first
 * resets the related fields and then writes either its result or a readable error message. Lyrics
 * are parsed into lines once and later read back as plain text for copying.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.MusicSong
import com.zendelix.app.util.Lrc
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Every update copies the current value and replaces it, so fields that a step does not name
     * keep their previous contents.
     */
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    init {
        // The source list loads once on creation; on failure nothing is written and sources keep
        // their default.
        viewModelScope.launch {
            container.musicRepository.sources()
                .onSuccess { list -> _state.value = _state.value.copy(sources = list) }
        }
    }

    fun selectSource(source: String?) {
        _state.value = _state.value.copy(selectedSource = source)
    }

    /** 按当前选中的音源搜索 */
    fun search(keyword: String) {
        val kw = keyword.trim()
        // Trimming first means input such as "   " is treated as empty, so only a prompt message
        // is set and no request is sent.
        if (kw.isBlank()) {
            _state.value = _state.value.copy(message = "请输入歌曲名或关键词")
            return
        }
        viewModelScope.launch {
            // Earlier results and any current playback and lyrics are wiped before the request, so
            // a failed search leaves an empty result list.
            _state.value = _state.value.copy(
                loading = true, message = null, results = emptyList(),
                playingTitle = null, playingUrl = null, playingSong = null, lyricRaw = null, lyricLines = emptyList(),
            )
            // Read after the reset, so the source selected at this moment is used; null is passed
            // to the repository unchanged.
            val chosen = _state.value.selectedSource
            container.musicRepository.search(kw, chosen)
                .onSuccess { results ->
                    _state.value = _state.value.copy(loading = false, results = results)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(loading = false, message = e.readable())
                }
        }
    }

    /**
     * 分享链接/复制文案一键解析，解析成功后再加载歌词。
     */
    fun parseLink(text: String) {
        val input = text.trim()
        if (input.isBlank()) {
            _state.value = _state.value.copy(message = "请粘贴分享链接或文案")
            return
        }
        viewModelScope.launch {
            // Unlike search, earlier results and playingTitle stay as they are until the parse
            // succeeds, and a failure keeps them.
            _state.value = _state.value.copy(
                parsingLink = true, message = null, playingUrl = null,
                playingSong = null, lyricRaw = null, lyricLines = emptyList(), notice = null,
            )
            container.musicRepository.parse(input)
                .onSuccess { song ->
                    _state.value = _state.value.copy(
                        parsingLink = false,
                        results = listOf(song),
                        playingTitle = "${song.title} - ${song.author}",
                        playingUrl = song.url,
                        playingSong = song,
                        lyricRaw = null,
                        lyricLines = emptyList(),
                        notice = "已解析：${song.source.orEmpty()}",
                    )
                    // This starts its own coroutine, so the parse coroutine finishes while the
                    // lyrics are still loading.
                    loadLyric(song)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(parsingLink = false, message = e.readable())
                }
        }
    }

    /** 用 resolve 单独拉歌词 */
    private fun loadLyric(song: MusicSong) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingLyric = true)
            // A failure here clears the lyrics without setting any message.
            container.musicRepository.resolve(song.id, song.source)
                .onSuccess { resolved ->
                    _state.value = _state.value.copy(
                        lyricRaw = resolved.lyric,
                        lyricLines = Lrc.parse(resolved.lyric),
                        loadingLyric = false,
                    )
                }
                .onFailure { _state.value = _state.value.copy(loadingLyric = false, lyricRaw = null, lyricLines = emptyList()) }
        }
    }

    fun play(song: MusicSong) {
        viewModelScope.launch {
            // resolvingId marks the song being resolved and is cleared on success and on failure.
            _state.value = _state.value.copy(
                message = null, resolvingId = song.id, lyricRaw = null, lyricLines = emptyList(), loadingLyric = true,
            )
            // The URL to play comes from resolve, not from song.url, and lyrics arrive in the same
            // response.
            container.musicRepository.resolve(song.id, song.source)
                .onSuccess { resolved ->
                    _state.value = _state.value.copy(resolvingId = null,
                        playingTitle = "${song.title} - ${song.author}", playingUrl = resolved.url, playingSong = song,
                        lyricRaw = resolved.lyric, lyricLines = Lrc.parse(resolved.lyric), loadingLyric = false,
                    )
                }
                .onFailure { e -> _state.value = _state.value.copy(message = e.readable(), resolvingId = null, loadingLyric = false) }
        }
    }

    fun download(song: MusicSong) {
        viewModelScope.launch {
            _state.value = _state.value.copy(message = null, resolvingId = song.id)
            // 没有 url 时先 resolve 取播放链接
            val audioUrl = song.url?.takeIf { it.isNotBlank() }
                ?: container.musicRepository.resolve(song.id, song.source).getOrElse {
                    _state.value = _state.value.copy(message = it.readable(), resolvingId = null)
                    return@launch
                }.url

            // The file goes into the "音乐" folder under the configured directory, and slashes in
            // the name are replaced. For example, title "A/B" and author "C" give "A_B - C.mp3".
            container.downloadRepository.enqueue(
                song.title,
                audioUrl,
                "${container.settingsStore.downloadDir()}/音乐",
                "${song.title} - ${song.author}.mp3".replace('/', '_'),
                song.cover,
            )

            _state.value = _state.value.copy(
                resolvingId = null,
                notice = "已加入下载队列 · 可在「我的 → 下载管理」查看",
            )
        }
    }

    /**
     * Clears only playback and lyrics; results, resolvingId and messages stay.
     */
    fun stopPlayback() { _state.value = _state.value.copy(playingTitle = null, playingUrl = null, playingSong = null, lyricRaw = null, lyricLines = emptyList(), loadingLyric = false) }
    /**
     * Clears both message and notice together.
     */
    fun consumeMessage() { _state.value = _state.value.copy(message = null, notice = null) }

    /** 仅歌词：每行原文；无歌词时为 null。 */
    fun plainLyrics(): String? =
        _state.value.lyricLines.joinToString("\n") { it.text }.ifBlank { null }

    /** 原文 + 翻译：有翻译的行在原文下另起一行。 */
    fun plainLyricsWithTranslation(): String? =
        _state.value.lyricLines.joinToString("\n") { l -> listOfNotNull(l.text, l.translation).joinToString("\n") }.ifBlank { null }

    /** 当前播放曲目的接口地址（resolve 返回的播放地址）。 */
    fun currentApiUrl(): String? = _state.value.playingUrl

    companion object {
        /**
         * The returned factory builds a MusicViewModel from this container for whatever class is
         * requested.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MusicViewModel(container) as T
            }
    }
}
