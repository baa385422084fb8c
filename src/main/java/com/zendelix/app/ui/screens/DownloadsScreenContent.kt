/*
 * Shows the download task list, or an empty-state message when there are no tasks. Each row reads
 * the shared selection set and selection mode. Its callbacks are built from the view model and the
 * task, and are remembered per pair, so a row keeps the same handler objects across recompositions
 * until the vm, the task or openTask changes.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zendelix.app.download.DownloadTask
import com.zendelix.app.ui.DownloadsViewModel
import com.zendelix.app.ui.components.EmptyState

@Composable
internal fun DownloadsScreenContent(
    padding: PaddingValues,
    tasksState: State<List<DownloadTask>>,
    selectionState: State<Set<String>>,
    selectionModeState: MutableState<Boolean>,
    vm: DownloadsViewModel,
    openTask: (DownloadTask) -> Unit
) {
    // The empty check runs before LazyColumn, so no list is composed, and the message still gets
    // the scaffold padding.
    if (tasksState.value.isEmpty()) {
        EmptyState(
            "没有下载任务",
            "在解析结果页点击下载即可加入队列",
            Modifier.padding(padding)
        )
        return
    }
    LazyColumn(
        Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by task id lets rows keep their identity and remembered handlers when tasks are
        // reordered or removed, so ids must be unique within the list.
        items(tasksState.value, key = { it.id }) { task ->
            DownloadCard(
                task = task,
                selectionMode = selectionModeState.value,
                selected = selectionState.value.contains(task.id),
                onToggle = remember(vm, task) { ToggleTaskSelection(vm, task, selectionModeState) },
                onLongPress = remember(vm, task) { SelectAndToggleTask(vm, task, selectionModeState) },
                onPause = remember(vm, task) { PauseTask(vm, task) },
                onResume = remember(vm, task) { ResumeTask(vm, task) },
                onRemove = remember(vm, task) { RemoveTask(vm, task) },
                onOpen = remember(openTask, task) { OpenTask(openTask, task) }
            )
        }
    }
}
