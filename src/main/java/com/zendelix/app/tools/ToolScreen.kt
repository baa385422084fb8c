/*
 * Defines a tool page as a single composable Content function.
 */
package com.zendelix.app.tools

import androidx.compose.runtime.Composable

/** 工具页面的界面内容。 */
interface ToolScreen {
    @Composable
    fun Content()
}
