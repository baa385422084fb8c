/*
 * Tools screen state with helpers that group tools and pick a short list.
 */
package com.zendelix.app.ui

import com.zendelix.app.domain.Tool
import com.zendelix.app.domain.ToolCategory

data class ToolsUiState(
    val loading: Boolean = false,
    val tools: List<Tool> = emptyList(),
    val categories: List<ToolCategory> = emptyList(),
    val offline: Boolean = false,
    val error: String? = null,
) {
    /**
     * Orders categories by sortOrder, matches tools to each by slug and drops categories that have
     * no tools.
     */
    fun grouped(): List<Pair<ToolCategory, List<Tool>>> =
        categories.sortedBy { it.sortOrder }.mapNotNull { category ->
            val items = tools.filter { it.category == category.slug }
            if (items.isEmpty()) null else category to items
        }

    /**
     * Pinned tools, or all tools when none are pinned, capped at six.
     */
    fun pinnedTools(): List<Tool> = tools.filter { it.pinned }.ifEmpty { tools }.take(6)
}
