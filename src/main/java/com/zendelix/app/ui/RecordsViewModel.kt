/*
 * Keeps the paged parse-record list in one StateFlow. load fetches page 1 on refresh, or the next
 * page otherwise, and merges the results. delete removes an item locally once the repository
 * confirms the deletion.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 解析记录列表：分页 + 删除。 */
class RecordsViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(RecordsUiState())
    val state: StateFlow<RecordsUiState> = _state.asStateFlow()

    fun clear() { _state.value = RecordsUiState() }

    fun load(refresh: Boolean = false) {
        val current = _state.value
        // Skips the call while a load is running; the flag is set only once the coroutine starts.
        if (current.loading) return
        val targetPage = if (refresh) 1 else current.page + 1
        // Paging stops when hasMore is false and items are present; an empty list still lets a
        // non-refresh call through.
        if (!refresh && !current.hasMore && current.items.isNotEmpty()) return
        viewModelScope.launch {
            _state.value = current.copy(loading = true, refreshing = refresh, error = null)
            container.parseRepository.records(page = targetPage, perPage = PER_PAGE)
                .onSuccess { result ->
                    val merged = if (refresh) result.items else current.items + result.items
                    _state.value = RecordsUiState(
                        loading = false,
                        refreshing = false,
                        items = merged,
                        hasMore = result.hasMore,
                        page = targetPage,
                        error = null,
                    )
                }
                .onFailure {
                    // Restores the snapshot taken before launch, so items and page stay as they
                    // were: after page 2, a failed load of page 3 leaves page 2, and the next call
                    // asks for page 3 again.
                    _state.value = current.copy(loading = false, refreshing = false, error = it.readable())
                }
        }
    }

    fun delete(id: Int) {
        viewModelScope.launch {
            container.parseRepository.deleteRecord(id)
                .onSuccess {
                    // Filters the current state rather than a snapshot, so items appended by a
                    // concurrent load are kept.
                    val remaining = _state.value.items.filterNot { it.id == id }
                    _state.value = _state.value.copy(items = remaining)
                }
                .onFailure { _state.value = _state.value.copy(error = it.readable()) }
        }
    }

    companion object { private const val PER_PAGE = 20 }
}
