/*
 * Bundles the category list and the tool list into one immutable value.
 */
package com.zendelix.app.domain

data class ToolsConfig(
    val categories: List<ToolCategory>,
    val tools: List<Tool>
)
