/*
 * Builds the profile tab from two view models made by the same factory. ProfileViewModel supplies
 * the user, a submitting flag and one-shot messages, and AuthViewModel is handed to the
 * login/logout row. A refresh is requested once on entry, and each message is shown as a toast and
 * then consumed. The username and password dialogs are chosen by a string key. Confirming calls
 * the view model and closes the dialog at once, so the user learns the outcome only from a later
 * message.
 */
package com.zendelix.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.AuthViewModel
import com.zendelix.app.ui.ProfileViewModel
import com.zendelix.app.ui.Routes

/** The "我的" tab: the signed-in user, account changes, the entries to the other pages and login/logout. */
@Composable
fun ProfileScreen(navController: NavHostController, factory: AppViewModelFactory) {
    val context = LocalContext.current
    val vm: ProfileViewModel = viewModel(factory = factory)
    val authVm: AuthViewModel = viewModel(factory = factory)
    // Kept as a State object because ProfileScreenAuthItem takes the State itself. user is the
    // value read for this composition.
    val userState = vm.user.collectAsState()
    val user = userState.value
    val state by vm.state.collectAsState()
    // null means no dialog, and "username" or "password" picks one; any other value shows nothing.
    // It uses plain remember, so an open dialog is lost when the activity is recreated.
    var editing by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    // Keyed on the message text, so the effect reruns only when the text changes. A null value
    // does nothing, and the same text posted twice with no change in between produces only one
    // toast.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.consumeMessage()
        }
    }

    // Rebuilt on each recomposition. Each entry pushes its route onto the back stack with
    // navigate.
    val entries = listOf(
        ProfileEntry(Icons.Filled.CloudDownload, "下载管理") { navController.navigate(Routes.DOWNLOADS) },
        ProfileEntry(Icons.Filled.History, "解析记录") { navController.navigate(Routes.RECORDS) },
        ProfileEntry(Icons.Filled.Campaign, "公告") { navController.navigate(Routes.ANNOUNCEMENTS) },
        ProfileEntry(Icons.Filled.Feedback, "问题反馈") { navController.navigate(Routes.FEEDBACK) },
        ProfileEntry(Icons.Filled.Settings, "设置") { navController.navigate(Routes.SETTINGS) },
        ProfileEntry(Icons.Filled.Info, "关于") { navController.navigate(Routes.ABOUT) },
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header shows the display name and email, or placeholder texts when user is null.
        Card(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(Icons.Filled.AccountCircle, contentDescription = null, modifier = Modifier.size(56.dp))
                Column {
                    Text(user?.displayName ?: "未登录", style = MaterialTheme.typography.titleMedium)
                    Text(
                        user?.email ?: "登录后可同步解析记录",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // The account-change rows appear only when signed in, before the shared entries. The auth
        // row is always last.
        Card(Modifier.fillMaxWidth()) {
            if (user != null) {
                ProfileItem(Icons.Filled.Edit, "修改用户名") { editing = "username" }
                ProfileItem(Icons.Filled.Lock, "修改密码") { editing = "password" }
            }
            entries.forEach { ProfileItem(it.icon, it.label, it.onClick) }
            // Built and invoked in place. It receives userState rather than user, so it reads the
            // current value itself.
            ProfileScreenAuthItem(navController, authVm, userState).invoke()
        }
    }

    // The dialogs sit outside the Column because AlertDialog opens its own window. Both close as
    // soon as confirm is tapped; closing does not wait for the view model's result.
    when (editing) {
        "username" -> ChangeUsernameDialog(
            initial = user?.username.orEmpty(),
            submitting = state.submitting,
            onDismiss = { editing = null },
            onConfirm = { vm.updateUsername(it); editing = null }
        )
        "password" -> ChangePasswordDialog(
            submitting = state.submitting,
            onDismiss = { editing = null },
            onConfirm = { current, new -> vm.changePassword(current, new); editing = null }
        )
    }
}

/** One row of the profile list: icon, label and a chevron; the whole row is clickable. */
@Composable
fun ProfileItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole row takes the click. The icons carry no description, so screen readers rely on the
    // label alone.
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    )
}

/**
 * Username editor. It is prefilled with the current username, sends the text as typed with no
 * trimming or check, and disables save while a request is submitting.
 */
@Composable
private fun ChangeUsernameDialog(
    initial: String,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial is read only when the dialog enters composition. A later
    // change to initial does not reset the field.
    var username by remember { mutableStateOf(initial) }
    // Tapping outside and the cancel button both call onDismiss. Closing the dialog drops any
    // typed text along with its state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改用户名") },
        text = {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("新用户名") },
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(username) }, enabled = !submitting) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Password editor. Both fields start empty each time it opens, and both values go to onConfirm
 * unchanged, with no emptiness or match check here.
 */
@Composable
private fun ChangePasswordDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields mask their input with PasswordVisualTransformation; the stored value
                // stays plain text.
                OutlinedTextField(
                    value = current,
                    onValueChange = { current = it },
                    label = { Text("当前密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text("新密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(current, newPassword) }, enabled = !submitting) { Text("确认修改") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
