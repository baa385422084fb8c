/*
 * Draws StackedCarousel as a grid item from the pinned tools of the current toolsState, and opens
 * a tool when it is clicked.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zendelix.app.ui.Routes
import com.zendelix.app.ui.ToolsUiState
import com.zendelix.app.ui.ToolsViewModel

class StackedCarouselItem(
    private val vm: ToolsViewModel,
    private val navController: NavHostController,
    private val toolsState: State<ToolsUiState>,
) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    // markOpened runs for every clicked tool, "video-parse" included, before navigation.
    // "video-parse" then goes to the "parse" route, and any other id goes to Routes.tool(tool.id).
    StackedCarousel(
        tools = toolsState.value.pinnedTools(),
        onToolClick = { tool ->
          vm.markOpened(tool.id)
          when {
            tool.id == "video-parse" -> navController.navigate("parse")
            else -> navController.navigate(Routes.tool(tool.id))
          }
        },
    )
  }
}
