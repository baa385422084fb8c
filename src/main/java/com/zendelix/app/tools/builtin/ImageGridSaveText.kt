/*
 * Renders the save-button label with a count of currently selected tile indices, refreshed when
 * the set changes.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ImageGridSaveText(selected: MutableState<Set<Int>>) {
    Text("保存所选（${selected.value.size}）")
}
