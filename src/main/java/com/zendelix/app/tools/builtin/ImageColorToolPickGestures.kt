/*
 * Restarts awaitColorPick for every gesture, so each new press begins a fresh sample-and-drag
 * cycle on the same four state holders until the pointer-input coroutine is cancelled.
 */
package com.zendelix.app.tools.builtin

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal suspend fun PointerInputScope.awaitColorPicks(
    bitmap: MutableState<Bitmap?>,
    size: MutableState<IntSize>,
    pickedColor: MutableState<Int>,
    marker: MutableState<Offset>,
) {
    awaitEachGesture { awaitColorPick(bitmap, size, pickedColor, marker) }
}
