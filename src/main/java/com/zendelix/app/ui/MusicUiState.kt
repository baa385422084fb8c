/*
 * Holds one immutable snapshot of the music screen's state, where every field has a default, so
 * the no-argument constructor gives the empty starting state.
 */
package com.zendelix.app.ui

import com.zendelix.app.domain.MusicSong
import com.zendelix.app.domain.MusicSource
import com.zendelix.app.util.LyricLine

/**
 * Source, search, playback and lyric fields are separate, so copy can change one group and keep
 * the others.
 */
data class MusicUiState(
    val sources: List<MusicSource> = emptyList(),
    val selectedSource: String? = null,
    val loading: Boolean = false,
    val parsingLink: Boolean = false,
    val notice: String? = null,
    val results: List<MusicSong> = emptyList(),
    val resolvingId: String? = null,
    val playingTitle: String? = null,
    val playingUrl: String? = null,
    val playingSong: MusicSong? = null,
    val lyricRaw: String? = null,
    val lyricLines: List<LyricLine> = emptyList(),
    val loadingLyric: Boolean = false,
    val message: String? = null,
)
