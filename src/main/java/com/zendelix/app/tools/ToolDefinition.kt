package com.zendelix.app.tools

/**
 * With the defaults, a tool is offline, enabled and unpinned.
 */
data class ToolDefinition(
    val id: ToolId,
    val name: String,
    val description: String,
    /** Category label. */
    val category: String,
    /** Whether the tool works without network access. */
    val offline: Boolean = true,
    val pinned: Boolean = false,
    /** Whether this tool is enabled by default. */
    val enabledByDefault: Boolean = true,
)
