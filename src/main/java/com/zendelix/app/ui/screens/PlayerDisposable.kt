/*
 * Tears down a player when its composition effect leaves. It detaches the listener, marks the
 * player released, then hands it to PlayerReleaser.
 */
package com.zendelix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zendelix.app.util.PlayerReleaser
import java.util.concurrent.atomic.AtomicBoolean

internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val released: AtomicBoolean,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Set before the release so that a pending repair in PlayerEventListener sees the flag and
        // leaves the player alone.
        released.set(true)
        PlayerReleaser.release(player)
    }
}
