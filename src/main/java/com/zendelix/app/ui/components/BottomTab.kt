/*
 * Holds a bottom tab's route, visible label and icon vector.
 */
package com.zendelix.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(val route: String, val label: String, val icon: ImageVector)
