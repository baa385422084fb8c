package com.zendelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zendelix.app.download.DownloadTask
import com.zendelix.app.ui.DownloadsViewModel

/**
 * Click on a task item: toggles its selection while in selection mode,
 * does nothing otherwise.
 */
internal class ToggleTaskSelection(
    private val model: DownloadsViewModel,
    private val task: DownloadTask,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Outside selection mode, a click leaves the selection set unchanged.
        if (selectionMode.value) model.toggleSelection(task.id)
    }
}
