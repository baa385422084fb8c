/*
 * Holds the icon, label and click callback for one profile row.
 */
package com.zendelix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class ProfileEntry(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
