package com.zendelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zendelix.app.data.remote.dto.CarouselItemDto
import com.zendelix.app.domain.User
import com.zendelix.app.ui.HomeViewModel
import com.zendelix.app.ui.SettingsViewModel
import com.zendelix.app.ui.ToolsUiState
import com.zendelix.app.ui.ToolsViewModel

/**
 * Holds the State objects rather than their values, so each run of the grid content reads current
 * state. The grid scope goes to homeGridContent as the last argument.
 */
class HomeGridContent(
    private val dark: Boolean,
    private val settingsVm: SettingsViewModel,
    private val userState: State<User?>,
    private val homeVm: HomeViewModel,
    private val navController: NavHostController,
    private val sentenceState: State<String?>,
    private val carouselState: State<List<CarouselItemDto>>,
    private val toolsVm: ToolsViewModel,
    private val context: Context,
    private val toolsState: State<ToolsUiState>,
) : (LazyGridScope) -> Any? {
  override fun invoke(scope: LazyGridScope): Any? =
      homeGridContent(
          dark,
          settingsVm,
          userState,
          homeVm,
          navController,
          sentenceState,
          carouselState,
          toolsVm,
          context,
          toolsState,
          scope,
      )
}
