/*
 * Draws ParseHero as a grid item from the current sentence, which may be null. Its refresh action
 * calls homeVm.refreshSentence, and its open action navigates to the "parse" route.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zendelix.app.ui.HomeViewModel

class ParseHeroItem(
    private val homeVm: HomeViewModel,
    private val navController: NavHostController,
    private val sentenceState: State<String?>,
) {
  @Composable
  operator fun LazyGridItemScope.invoke() {
    ParseHero(
        sentence = sentenceState.value,
        onRefreshSentence = { homeVm.refreshSentence() },
        onOpenParse = { navController.navigate("parse") },
    )
  }
}
