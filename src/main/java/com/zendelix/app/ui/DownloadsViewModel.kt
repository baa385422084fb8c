/*
 * Exposes the download task list as a StateFlow and keeps a multi-selection of task ids,
 * forwarding single, selected and bulk pause, resume and delete actions to the download
 * repository. Each action runs in viewModelScope and then posts a status text to message, which
 * the UI clears with consumeMessage. Bulk actions filter the latest tasks snapshot, while
 * selection actions use the id set read at call time.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.di.AppContainer
import com.zendelix.app.download.DownloadStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadsViewModel(
    private val container: AppContainer
) : ViewModel() {

    /**
     * Collected eagerly, so tasks.value holds the latest list even with no UI observer; it is an
     * empty list until the repository first emits.
     */
    val tasks = container.downloadRepository.tasks
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 多选任务 id。 */
    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    val selection = _selection.asStateFlow()

    fun toggleSelection(id: String) {
        // Toggling flips membership: with {a}, toggling a gives {} and toggling b gives {a, b}.
        _selection.value = if (id in _selection.value) _selection.value - id else _selection.value + id
    }

    /**
     * Uses the current snapshot only, so tasks added later are not selected.
     */
    fun selectAll() { _selection.value = tasks.value.map { it.id }.toSet() }
    fun clearSelection() { _selection.value = emptySet() }

    fun pause(id: String) { viewModelScope.launch { container.downloadRepository.pause(id) } }
    fun resume(id: String) { viewModelScope.launch { container.downloadRepository.resume(id) } }
    fun remove(id: String) {
        viewModelScope.launch {
            container.downloadRepository.remove(id)
            _message.value = "已删除并清理文件"
        }
    }

    /** 删除选中任务及其文件。 */
    fun removeSelected() {
        // Read before launching so the removed set and the count in the message stay the same even
        // if the selection changes meanwhile.
        val ids = _selection.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            container.downloadRepository.removeMany(ids)
            // Runs only after removeMany returns, so a failed removal keeps the selection.
            _selection.value = emptySet()
            _message.value = "已删除 ${ids.size} 项及文件"
        }
    }

    /** 一键清理：删除全部已完成/失败 的记录并删盘。 */
    fun clearFinished() {
        viewModelScope.launch {
            // Counted before clearing because the list shrinks afterwards; with two DONE and one
            // ERROR task, n is 3.
            val n = tasks.value.count { it.status == DownloadStatus.DONE || it.status == DownloadStatus.ERROR }
            container.downloadRepository.clearFinished()
            _message.value = if (n > 0) "已清理 $n 条记录及文件" else "没有可清理的记录"
        }
    }

    /** 一键：全部暂停。 */
    fun pauseAll() {
        viewModelScope.launch {
            // Queued and running tasks are paused one after another; finished ones are left alone.
            tasks.value.filter { it.status == DownloadStatus.PENDING || it.status == DownloadStatus.RUNNING }
                .forEach { container.downloadRepository.pause(it.id) }
            _message.value = "已全部暂停"
        }
    }

    /** 一键：全部继续。 */
    fun resumeAll() {
        viewModelScope.launch {
            tasks.value.filter { it.status == DownloadStatus.PAUSED }.forEach { container.downloadRepository.resume(it.id) }
            _message.value = "已全部继续"
        }
    }

    /** 批量暂停选中。 */
    fun pauseSelected() {
        val ids = _selection.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { container.downloadRepository.pause(it) }
            _message.value = "已暂停 ${ids.size} 项"
        }
    }

    /** 批量继续选中。 */
    fun resumeSelected() {
        val ids = _selection.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { container.downloadRepository.resume(it) }
            _message.value = "已继续 ${ids.size} 项"
        }
    }

    /**
     * Holds one message at a time, so a newer message replaces an unconsumed one.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    fun consumeMessage() { _message.value = null }

}
