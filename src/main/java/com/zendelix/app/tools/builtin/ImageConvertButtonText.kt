/*
 * Builds a button label from the target format name held in shared state, upper-cased for display.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ImageConvertButtonText(target: MutableState<String>) {
    Text("转换为 ${target.value.uppercase()}")
}
