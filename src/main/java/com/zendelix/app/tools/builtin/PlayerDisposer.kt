/*
 * Releases the held player when the effect leaves composition, then clears the reference so the
 * released player is not used again.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(
    private val player: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.value?.release()
        player.value = null
    }
}
