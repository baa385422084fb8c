/*
 * Supplies a refresh icon button for a top bar as a RowScope extension, so every tap asks the held
 * update view model to run check with the argument 24.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.zendelix.app.ui.UpdateViewModel

internal class AboutTopBarActionContent(private val model: UpdateViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(
            onClick = { model.check(24) }
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "ๆฃๆฅๆดๆฐ")
        }
    }
}
