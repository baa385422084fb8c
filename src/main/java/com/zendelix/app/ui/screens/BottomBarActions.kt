/*
 * Shows the selection-mode actions as four evenly spaced text buttons that read and write state
 * shared with the rest of the downloads screen. Pause and resume hand the whole selection to the
 * view model. Delete only sets confirmDelete, so a confirmation comes before anything is removed.
 * Cancel turns selectionMode off, then clears the model's selection. The first three are disabled
 * while the selection is empty; cancel is always enabled.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zendelix.app.ui.DownloadsViewModel

/**
 * Bottom bar of `DownloadsScreen` in selection mode: pause, resume and delete
 * the selected tasks, or leave selection mode.
 */
internal class BottomBarActions(
    private val model: DownloadsViewModel,
    private val selection: State<Set<String>>,
    private val confirmDelete: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
) {
    /**
     * The operator form lets callers invoke an instance directly, passing the RowScope it is drawn
     * in.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Reading selection.value here makes the enabled flag follow the current selection on
            // recomposition.
            TextButton(
                onClick = model::pauseSelected,
                enabled = selection.value.isNotEmpty(),
            ) { Text("暂停") }
            TextButton(
                onClick = model::resumeSelected,
                enabled = selection.value.isNotEmpty(),
            ) { Text("恢复") }
            // Deleting asks for confirmation first
            TextButton(
                onClick = { if (selection.value.isNotEmpty()) confirmDelete.value = true },
                enabled = selection.value.isNotEmpty(),
            ) { Text("删除") }
            // Leave selection mode and clear the selection
            TextButton(
                onClick = {
                    selectionMode.value = false
                    model.clearSelection()
                },
            ) { Text("取消") }
        }
    }
}
