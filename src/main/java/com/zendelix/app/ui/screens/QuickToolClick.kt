/*
 * Click handler for a quick tool that always calls markOpened with the tool id first. It then
 * navigates to "parse" for "video-parse" and to Routes.tool for every other id.
 */
package com.zendelix.app.ui.screens

import androidx.navigation.NavHostController
import com.zendelix.app.domain.Tool
import com.zendelix.app.ui.Routes
import com.zendelix.app.ui.ToolsViewModel

internal class QuickToolClick(
    private val vm: ToolsViewModel,
    private val tool: Tool,
    private val navController: NavHostController,
) : () -> Unit {
  override fun invoke() {
    vm.markOpened(tool.id)
    when {
      tool.id == "video-parse" -> navController.navigate("parse")
      else -> navController.navigate(Routes.tool(tool.id))
    }
  }
}
