/*
 * Draws HomeHeader as a grid item with the current user's displayName, or null when there is no
 * user. The toggle asks settingsVm for the theme opposite to dark, which is fixed when the item is
 * built.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zendelix.app.domain.User
import com.zendelix.app.ui.SettingsViewModel

class HomeHeaderItem(
    private val dark: Boolean,
    private val settingsVm: SettingsViewModel,
    private val userState: State<User?>,
) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    HomeHeader(
        nickname = userState.value?.displayName,
        dark = dark,
        onToggleTheme = { settingsVm.setTheme(if (dark) "light" else "dark") },
    )
  }
}
