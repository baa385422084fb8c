/*
 * Tracks one pointer from its first down until it lifts or drops out, feeding each position to
 * imageColorToolSampleAt with the shared picker state.
 */
package com.zendelix.app.tools.builtin

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

// Samples under the first pointer and keeps sampling while it stays pressed.
internal suspend fun AwaitPointerEventScope.awaitColorPick(
    bitmap: MutableState<Bitmap?>,
    size: MutableState<IntSize>,
    pickedColor: MutableState<Int>,
    marker: MutableState<Offset>,
) {
    val tap = awaitFirstDown()
    imageColorToolSampleAt(bitmap, size, pickedColor, marker, tap.position)
    while (true) {
        val event = awaitPointerEvent()
        // Only the change with the first down's id counts, and an event without it ends the
        // gesture.
        val change = event.changes.firstOrNull { it.id == tap.id } ?: break
        if (!change.pressed) break
        imageColorToolSampleAt(bitmap, size, pickedColor, marker, change.position)
        // Marks each move consumed so handlers that check consumption skip it.
        change.consume()
    }
}
