package com.zendelix.app.util

import androidx.media3.common.Player
import java.util.concurrent.Executors

/**
 * 先在调用线程停止播放并解绑画面，再把 release() 放到后台单线程（守护线程）执行。
 */
object PlayerReleaser {
    /**
     * One daemon thread releases players in order without keeping the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "zendelix-player-release").apply { isDaemon = true }
    }

    fun release(player: Player) {
        // Failures here are swallowed so release is still queued.
        runCatching {
            player.playWhenReady = false
            player.clearVideoSurface()
        }
        executor.execute {
            runCatching { player.release() }
        }
    }
}
