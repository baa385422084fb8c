/*
 * Draws HomeCarousel as a grid item from the current carouselState value, and turns a click on an
 * entry into in-app navigation or an external link.
 */
package com.zendelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zendelix.app.data.remote.dto.CarouselItemDto
import com.zendelix.app.ui.Routes
import com.zendelix.app.ui.ToolsViewModel

class CarouselItem(
    private val navController: NavHostController,
    private val vm: ToolsViewModel,
    private val context: Context,
    private val carouselState: State<List<CarouselItemDto>>,
) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    HomeCarousel(
        items = carouselState.value,
        onItemClick = { item ->
          when {
            // The first match wins: tool "video-parse" goes to "parse" without calling markOpened,
            // and other tools with a non-blank toolId are marked and then routed. Failing both, a
            // non-blank link opens externally; otherwise the click does nothing.
            item.type == "tool" && item.toolId == "video-parse" -> navController.navigate("parse")
            item.type == "tool" && item.toolId.isNotBlank() -> {
              vm.markOpened(item.toolId)
              navController.navigate(Routes.tool(item.toolId))
            }
            item.link.isNotBlank() -> openExternalLink(context, item.link)
          }
        },
    )
  }
}
