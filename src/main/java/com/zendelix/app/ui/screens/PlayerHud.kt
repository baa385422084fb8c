/*
 * Models the player's gesture overlay states and draws one of them as a single centred label on a
 * translucent dark rounded background. PlayerGestureHud turns each state into text, and formats
 * seek targets with formatPlayerTime.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Player HUD overlay states

sealed interface PlayerHud {
    /**
     * Treated as a fraction from 0 to 1 and not clamped: 0.456 shows as 46%.
     */
    data class Brightness(val level: Float) : PlayerHud
    data class Volume(val level: Float) : PlayerHud
    data class Seek(val targetMs: Long, val deltaMs: Long) : PlayerHud
    data class Skip(val seconds: Int) : PlayerHud
}

/** The transient HUD of a gesture: brightness, volume, seek target or a ±10 s skip, centred. */
@Composable
fun PlayerGestureHud(hud: PlayerHud, modifier: Modifier = Modifier) {
    // The when covers every case of the sealed interface, so a new state will not compile until it
    // gets a label here.
    val text = when (hud) {
        is PlayerHud.Brightness -> "亮度 ${(hud.level * 100).roundToInt()}%"
        is PlayerHud.Volume -> "音量 ${(hud.level * 100).roundToInt()}%"
        is PlayerHud.Seek -> {
            // The delta is shown as a sign plus its size. Integer division drops the remainder, so
            // -1500 ms shows "-1s" and 999 ms shows "+0s".
            val sign = if (hud.deltaMs >= 0) "+" else "-"
            "${formatPlayerTime(hud.targetMs)}  ($sign${abs(hud.deltaMs) / 1000}s)"
        }
        is PlayerHud.Skip -> if (hud.seconds >= 0) "快进 ${hud.seconds}s" else "快退 ${-hud.seconds}s"
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** m:ss, or h:mm:ss from one hour on. */
internal fun formatPlayerTime(ms: Long): String {
    // Negative times count as zero, and any part of a second is dropped.
    val total = (ms.coerceAtLeast(0L) / 1000)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // Locale.ROOT keeps ASCII digits whatever the device locale. For example, 3725000 ms gives
    // 1:02:05 and 65000 ms gives 1:05.
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%d:%02d", m, s)
}
