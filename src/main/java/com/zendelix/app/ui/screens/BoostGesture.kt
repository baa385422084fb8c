/*
 * Waits for the press to end, whether it is released or cancelled, then switches the boosting flag
 * off.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.awaitBoostRelease(boosting: MutableState<Boolean>, offset: Offset) {
    tryAwaitRelease()
    boosting.value = false
}
