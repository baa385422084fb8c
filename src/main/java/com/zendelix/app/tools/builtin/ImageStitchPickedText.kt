/*
 * Renders the image-picker button label with the number of picked image URIs, refreshed when the
 * list is replaced.
 */
package com.zendelix.app.tools.builtin

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ImageStitchPickedText(picked: MutableState<List<Uri>>) {
    Text("选择图片（${picked.value.size}）")
}
