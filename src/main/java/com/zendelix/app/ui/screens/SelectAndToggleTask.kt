package com.zendelix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zendelix.app.download.DownloadTask
import com.zendelix.app.ui.DownloadsViewModel

/** Long click on a task item: enters selection mode and toggles the task's selection. */
internal class SelectAndToggleTask(
    private val model: DownloadsViewModel,
    private val task: DownloadTask,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selection mode is switched on first, so a long click always ends in selection mode.
        selectionMode.value = true
        model.toggleSelection(task.id)
    }
}
