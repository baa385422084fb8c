/*
 * Shows one profile row, and whether a user is signed in decides its icon, label and action. When
 * nobody is signed in, the row navigates to the "login" route. When someone is, it calls logout on
 * the auth view model.
 */
package com.zendelix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController

import com.zendelix.app.domain.User
import com.zendelix.app.ui.AuthViewModel

/** The login entry when no user is signed in, logout entry otherwise. */
internal class ProfileScreenAuthItem(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
    private val userDelegate: State<User?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the State through this delegate inside the composable subscribes to it, so the
        // row recomposes and switches when the user changes.
        val user by userDelegate
        if (user == null) {
            ProfileItem(Icons.AutoMirrored.Filled.Login, "\u767b\u5f55 / \u6ce8\u518c") {
                navController.navigate("login")
            }
        } else {
            ProfileItem(Icons.AutoMirrored.Filled.Logout, "\u9000\u51fa\u767b\u5f55") {
                authVm.logout()
            }
        }
    }
}
