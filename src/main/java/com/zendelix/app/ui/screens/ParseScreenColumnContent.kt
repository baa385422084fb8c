/*
 * Builds the parse screen's input column as a composable lambda: a text field bound to the view
 * model's text, a clipboard paste button beside a login status label, a parse button, and up to
 * three message lines. Typing and pasting both go through vm.updateText, and the parse button
 * calls vm.parse when a user is present, otherwise onRequireLogin. The pasteHint and pasteInfo
 * states are shared with the caller, and each paste click sets one of them and clears the other.
 */
package com.zendelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendelix.app.domain.User
import com.zendelix.app.ui.ParseInputState
import com.zendelix.app.ui.ParseViewModel
import com.zendelix.app.util.readClipboardText

/**
 * Returns a lambda instead of emitting UI directly, so every state here is read inside the lambda
 * when it composes, and changes to those states recompose it.
 */
fun parseScreenColumnContent(
    vm: ParseViewModel,
    userState: State<User?>,
    onRequireLogin: () -> Unit,
    inputState: State<ParseInputState>,
    context: Context,
    pasteHint: MutableState<String?>,
    pasteInfo: MutableState<String?>,
): @Composable () -> Unit {
    return {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = inputState.value.text,
                onValueChange = vm::updateText,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("输入要解析的文本") },
                maxLines = 6,
                minLines = 3,
                shape = MaterialTheme.shapes.medium,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or blank clipboard read counts as a failure: the info line is cleared and
                // the hint shows in error color. Otherwise the clipboard text replaces the whole
                // input.
                TextButton(onClick = {
                    val clip = readClipboardText(context)
                    if (!clip.isNullOrBlank()) {
                        vm.updateText(clip)
                        pasteHint.value = null
                        pasteInfo.value = "已粘贴剪贴板内容"
                    } else {
                        pasteInfo.value = null
                        pasteHint.value = "未读取到剪贴板文字，请长按输入框手动粘贴"
                    }
                }) {
                    Text("粘贴剪贴板")
                }
                // The weighted spacer takes the free width, pushing the login label to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (userState.value == null) "未登录" else "已登录",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Off while a parse is loading or the text is blank, so input of only spaces cannot
            // start a parse. Login is checked only when the button is clicked.
            val canParse = !inputState.value.loading && inputState.value.text.isNotBlank()
            Button(
                onClick = {
                    if (userState.value == null) {
                        onRequireLogin()
                    } else {
                        vm.parse()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canParse,
            ) {
                Text(if (inputState.value.loading) "解析中…" else "开始解析")
            }

            // Shown in error color below the button whenever the input state carries an error.
            inputState.value.error?.let { err ->
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            pasteHint.value?.let { info ->
                Text(info, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            pasteInfo.value?.let { info ->
                Text(info, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
