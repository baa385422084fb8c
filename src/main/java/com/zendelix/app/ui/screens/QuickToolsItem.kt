/*
 * Draws items[index] as a QuickTool grid item. That entry must be a Tool, or the cast throws
 * ClassCastException.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zendelix.app.domain.Tool
import com.zendelix.app.ui.ToolsViewModel

class QuickToolsItem(
    private val items: List<Any>,
    private val vm: ToolsViewModel,
    private val navController: NavHostController,
) {
  @Composable
  operator fun LazyGridItemScope.invoke(index: Int) {
    val tool = items[index] as Tool
    // The keyed remember reuses one click handler until vm, tool or navController changes.
    val onOpen = remember(vm, tool, navController) { QuickToolClick(vm, tool, navController) }
    QuickTool(tool, onOpen = onOpen)
  }
}
