/*
 * Draws a SectionHeader grid item with a fixed title and trailing text. Tapping the trailing text
 * navigates to the "tools" route.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class ToolsSectionHeaderItem(private val navController: NavHostController) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    SectionHeader(
        title = "常用工具",
        trailing = "全部工具",
        onTrailing = { navController.navigate("tools") },
    )
  }
}
