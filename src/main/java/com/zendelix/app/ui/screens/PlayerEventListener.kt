/*
 * Mirrors ExoPlayer callbacks into Compose state: playing, buffering, duration, whether a video
 * track exists, and error text. When an HTTP error counts as expired, it re-resolves the queue
 * item once and resumes from the old position. The repair runs in the given scope. The shared
 * released flag, set by PlayerDisposable, stops the repair from touching a disposed player, and
 * autoRepairedState limits it to one attempt.
 */
package com.zendelix.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.zendelix.app.ZendelixApp
import com.zendelix.app.util.httpStatusCode
import com.zendelix.app.util.isExpiredPlaybackCode
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayerEventListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isBufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val hasVideoState: MutableState<Boolean>,
    private val queueId: String?,
    private val scope: CoroutineScope,
    private val autoRepairedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val released: AtomicBoolean,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // Duration is C.TIME_UNSET, a negative value, until it is known, so it is clamped to
            // 0.
            durationState.longValue = player.duration.coerceAtLeast(0L)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        hasVideoState.value = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO
        }
    }

    override fun onPlayerError(playerError: PlaybackException) {
        // 若为链接失效，自动重新解析并续播（仅尝试一次）。
        val code = playerError.httpStatusCode()
        val expired = code != null && code.isExpiredPlaybackCode()
        // Repair needs an expired code, no earlier attempt and a queue id. For example, a second
        // expiry after one repair only shows the HTTP message.
        val canRepair = expired && !autoRepairedState.value && queueId != null
        errorState.value = when {
            canRepair -> "播放链接已过期，正在重新解析…"
            expired -> "播放链接不可用（HTTP $code）"
            else -> playerError.errorCodeName
        }
        isBufferingState.value = false
        if (!canRepair || queueId == null) return
        // Set before launching, so an error raised during reparsing cannot start a second attempt.
        autoRepairedState.value = true
        scope.launch {
            val fresh = ZendelixApp.container.parseRepository.reparseForPlayback(queueId)
            if (released.get()) return@launch
            if (fresh != null) {
                // The position is read before the new item replaces the old one, and a position of
                // 0 skips the seek.
                val pos = player.currentPosition.coerceAtLeast(0L)
                player.setMediaItem(MediaItem.fromUri(fresh))
                if (pos > 0L) player.seekTo(pos)
                player.prepare()
                player.playWhenReady = true
                errorState.value = null
            } else {
                errorState.value = "重新解析失败，请稍后重试"
            }
        }
    }
}
