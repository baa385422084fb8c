/*
 * Renders a back-arrow icon button for a navigation slot; invoking the class as a composable
 * builds the button, and each tap pops the current entry off the held controller's back stack.
 */
package com.zendelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class AboutNavIconContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { navController.popBackStack() }
        ) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "่ฟๅ")
        }
    }
}
