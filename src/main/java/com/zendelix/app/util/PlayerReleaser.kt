package com.zendelix.app.util

import android.os.Handler
import androidx.media3.common.Player

/**
 * 先在调用线程停止播放并解绑画面，再把 release() 投递到播放器的应用线程稍后执行。
 */
object PlayerReleaser {
    fun release(player: Player) {
        // Failures here are swallowed so release is still queued.
        runCatching {
            player.playWhenReady = false
            player.clearVideoSurface()
        }
        // ExoPlayer refuses release() off its application thread, so it is posted back there.
        Handler(player.applicationLooper).post {
            runCatching { player.release() }
        }
    }
}
