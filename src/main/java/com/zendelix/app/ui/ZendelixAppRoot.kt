/*
 * Builds the app's navigation graph and the shared bottom-bar shell around the four main tabs.
 * Launch starts on the splash route, which replaces itself with home. Each tab route renders
 * MainScaffold with its own fixed tab name, and the bar switches between tabs through
 * navigateToTab. Other routes are full-screen destinations that receive the NavHostController and
 * the same factory. Login, tool and player screens return by popping the back stack.
 */
package com.zendelix.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.zendelix.app.ui.components.BottomTab
import com.zendelix.app.ui.components.ZendelixFloatingBar
import com.zendelix.app.ui.screens.AboutScreen
import com.zendelix.app.ui.screens.AnnouncementsScreen
import com.zendelix.app.ui.screens.DownloadsScreen
import com.zendelix.app.ui.screens.FeedbackScreen
import com.zendelix.app.ui.screens.HomeScreen
import com.zendelix.app.ui.screens.LoginScreen
import com.zendelix.app.ui.screens.ParseScreen
import com.zendelix.app.ui.screens.ProfileScreen
import com.zendelix.app.ui.screens.RecordsScreen
import com.zendelix.app.ui.screens.SettingsScreen
import com.zendelix.app.ui.screens.SplashScreen
import com.zendelix.app.ui.screens.ToolHostScreen
import com.zendelix.app.ui.screens.ToolsScreen
import com.zendelix.app.ui.screens.VideoPlayerScreen

/**
 * List order sets the bar's left-to-right order. Each route string must match a tab route
 * registered in the NavHost and a branch in MainScaffold's when, or the tab shows no content.
 */
private val bottomTabs = listOf(
    BottomTab("home", "首页", Icons.Filled.Home),
    BottomTab("parse", "解析", Icons.Filled.Search),
    BottomTab("tools", "工具", Icons.Filled.Widgets),
    BottomTab("profile", "我的", Icons.Filled.Person)
)

@Composable
fun ZendelixAppRoot(factory: AppViewModelFactory) {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") {
            // Popping splash inclusively removes it from the stack, so pressing back on home does
            // not reopen the splash.
            SplashScreen(onFinish = {
                nav.navigate("home") { popUpTo("splash") { inclusive = true } }
            })
        }
        composable("home") { MainScaffold(nav, "home", factory) }
        composable("parse") { MainScaffold(nav, "parse", factory) }
        composable("tools") { MainScaffold(nav, "tools", factory) }
        composable("profile") { MainScaffold(nav, "profile", factory) }
        // Success and back both pop, so after signing in the user lands on whatever screen pushed
        // login, such as the tab that called requireLogin.
        composable("login") { LoginScreen(factory, onBack = { nav.popBackStack() }, onSuccess = { nav.popBackStack() }) }
        composable("downloads") { DownloadsScreen(nav, factory) }
        composable(Routes.RECORDS) { RecordsScreen(nav, factory) }
        composable("announcements") { AnnouncementsScreen(nav, factory) }
        composable("feedback") { FeedbackScreen(nav, factory) }
        composable("about") { AboutScreen(nav, factory) }
        composable("settings") { SettingsScreen(nav, factory) }
        composable("tool/{toolId}") { entry ->
            val toolId = entry.arguments?.getString("toolId") ?: ""
            ToolHostScreen(nav, factory, toolId)
        }
        composable(
            "player?url={url}&title={title}&start={start}&queue={queue}",
            arguments = listOf(
                navArgument("url") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("start") { type = NavType.LongType; defaultValue = 0L },
                navArgument("queue") { type = NavType.StringType; defaultValue = "" }
            ),
            enterTransition = { fadeIn(tween(180)) },
            popExitTransition = { fadeOut(tween(180)) }
        ) { entry ->
            val url = entry.arguments?.getString("url").orEmpty()
            // Title defaults to an empty string when omitted, though the nullable getter result is
            // passed through unchanged.
            val title = entry.arguments?.getString("title")
            // Both a null arguments bundle and an omitted start fall back to 0, meaning playback
            // from the beginning.
            val start = entry.arguments?.getLong("start") ?: 0L
            // A blank queue is turned into null, so queue="" or "  " reaches VideoPlayerScreen as
            // mediaId = null.
            val queue = entry.arguments?.getString("queue")?.takeIf { it.isNotBlank() }
            VideoPlayerScreen(url = url, title = title, startPositionMs = start, mediaId = queue, onBack = { nav.popBackStack() })
        }
    }
}

@Composable
private fun MainScaffold(nav: NavHostController, current: String, factory: AppViewModelFactory) {
    // Observing the back stack as state recomposes the bar whenever the destination changes,
    // keeping the highlighted tab in sync.
    val entry by nav.currentBackStackEntryAsState()
    // Before any entry exists, the route is null and the tab this scaffold was built for is used
    // instead.
    val currentRoute = entry?.destination?.route ?: current

    Scaffold(
        bottomBar = {
            ZendelixFloatingBar(
                tabs = bottomTabs,
                current = currentRoute,
                onSelect = { tab -> nav.navigateToTab(tab.route) }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Login is pushed on top of the current tab, so popping it returns to that tab.
            // ProfileScreen is not given this callback.
            val requireLogin = { nav.navigate("login") }
            // Content is chosen by the fixed `current` argument, not by the observed route, so
            // each tab destination always shows its own screen.
            when (current) {
                "home" -> HomeScreen(nav, factory, requireLogin)
                "parse" -> ParseScreen(nav, factory, requireLogin)
                "tools" -> ToolsScreen(nav, factory, requireLogin)
                "profile" -> ProfileScreen(nav, factory)
            }
        }
    }
}

// Switches tabs while keeping a single copy of each tab and restoring its saved state.
private fun NavHostController.navigateToTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // launchSingleTop stops a second tap on the selected tab from pushing a duplicate entry.
        launchSingleTop = true
        restoreState = true
    }
}
