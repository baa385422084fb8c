/*
 * Turns the tools repository's configuration into one UI state flow, and falls back to the
 * built-in registry when fetching fails. Construction starts a refresh, and markOpened reports an
 * opened tool to the same repository without changing the state.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.di.AppContainer
import com.zendelix.app.tools.ToolRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ToolsViewModel(private val container: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(ToolsUiState())
    val state: StateFlow<ToolsUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Copying keeps the tools already shown visible while loading, and clears any earlier
            // error.
            _state.value = _state.value.copy(loading = true, error = null)
            // Either branch replaces the whole state: success keeps enabled tools sorted by
            // ascending sortOrder, and failure shows enabled registry tools in registry order with
            // offline set.
            runCatching { container.toolsRepository.fetch() }
                .onSuccess { config ->
                    _state.value = ToolsUiState(
                        loading = false,
                        tools = config.tools.filter { it.enabled }.sortedBy { it.sortOrder },
                        categories = config.categories,
                        offline = false,
                    )
                }
                .onFailure { e ->
                    _state.value = ToolsUiState(
                        loading = false,
                        tools = ToolRegistry.fallbackTools.filter { it.enabled },
                        categories = ToolRegistry.categories,
                        offline = true,
                        error = e.readable(),
                    )
                }
        }
    }

    fun markOpened(id: String) {
        viewModelScope.launch {
            container.toolsRepository.markOpened(id)
        }
    }
}
