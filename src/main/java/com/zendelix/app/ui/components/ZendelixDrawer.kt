/*
 * Draws a floating navigation drawer whose rows report route strings back through callbacks
 * instead of navigating themselves. ZendelixDrawer stacks a header from DrawerHeader, then rows
 * built by DrawerEntry, then a sign-in or sign-out row chosen by whether user is null. Only
 * "home", "parse" and "records" can appear selected, by comparison with currentRoute. The caller
 * owns all state: user and currentRoute are only read here.
 */
package com.zendelix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zendelix.app.domain.User

/**
 * 导航抽屉：侧栏不占满全高，用 padding + 圆角 Surface 包裹；
 * 「登录/注册」固定钉在底部。
 */
@Composable
fun ZendelixDrawer(
    user: User?,
    currentRoute: String,
    onNavigate: (String) -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 全屏容器：左对齐 + padding 让 Surface 不贴边
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 292 dp width and padding on only the start, top and bottom leave the right side
        // free, so the panel floats 12 dp from the left, top and bottom edges.
        Surface(
            modifier = Modifier
                .padding(start = 12.dp, top = 12.dp, bottom = 12.dp)
                .width(292.dp)
                .fillMaxHeight(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
            shadowElevation = 10.dp,
        ) {
            // fillMaxHeight gives the column a bounded height for the weighted Spacer to fill;
            // without it the sign-in row would sit directly under the last entry instead of at the
            // bottom.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                DrawerHeader(user = user)
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // The highlight test is exact string equality, so a route such as "home/detail"
                // leaves every entry unselected; the same literal goes to onNavigate, which keeps
                // the click and the highlight in step.
                DrawerEntry(Icons.Filled.Home, "首页", currentRoute == "home") { onNavigate("home") }
                DrawerEntry(Icons.Filled.Search, "解析", currentRoute == "parse") { onNavigate("parse") }
                DrawerEntry(Icons.Filled.VideoLibrary, "记录", currentRoute == "records") { onNavigate("records") }

                Spacer(Modifier.height(4.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.height(4.dp))
                // These four pass false for selected, so they stay unhighlighted even when
                // currentRoute equals their route, for example "downloads".
                DrawerEntry(Icons.Filled.CloudDownload, "下载管理", false) { onNavigate("downloads") }
                DrawerEntry(Icons.Filled.Campaign, "公告", false) { onNavigate("announcements") }
                DrawerEntry(Icons.Filled.Feedback, "意见反馈", false) { onNavigate("feedback") }
                DrawerEntry(Icons.AutoMirrored.Filled.HelpOutline, "关于", false) { onNavigate("about") }

                // 占位，把登录按钮推到底部
                Spacer(Modifier.weight(1f))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Exactly one of the two rows appears. A null user means signed out, and onLogin
                // and onLogout are each reachable only from their own row.
                if (user == null) {
                    DrawerEntry(Icons.AutoMirrored.Filled.Login, "登录 / 注册", false) { onLogin() }
                } else {
                    DrawerEntry(Icons.AutoMirrored.Filled.Logout, "退出登录", false) { onLogout() }
                }
            }
        }
    }
}

/**
 * Shows an avatar slot and two lines of status. A null user shows "未登录" with a hint that signing
 * in enables cloud sync of records. Otherwise it shows displayName and "已登录".
 */
@Composable
private fun DrawerHeader(user: User?) {
    Row(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner surfaceVariant circle fills this one completely, so the primaryContainer color
        // here never shows.
        Surface(
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            // 占位头像
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = CircleShape,
            ) {}
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // maxLines = 1 keeps a long display name on one line, so it cannot push the status
            // line down.
            Text(
                user?.displayName ?: "未登录",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (user == null) "登录后可云同步记录" else "已登录",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Wraps NavigationDrawerItem with shared padding and a 16 dp rounded shape. The unselected
 * container color matches the panel surface, so only the selected row shows a tinted background.
 * Icons have no content description; the label text carries the meaning.
 */
@Composable
private fun DrawerEntry(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    NavigationDrawerItem(
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 1.dp),
        shape = RoundedCornerShape(16.dp),
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
