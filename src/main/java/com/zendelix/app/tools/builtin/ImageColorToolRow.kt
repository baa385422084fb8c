/*
 * Shows the current color as a rounded swatch beside its hex text, with a copy button at the row's
 * end that puts hex on the clipboard and sets message to a text containing it.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
internal fun ImageColorToolRow(
    color: Int,
    hex: String,
    clipboard: ClipboardManager,
    message: MutableState<String?>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping before background makes the fill follow the 8 dp corners, and the outline
        // border draws on top at the same radius.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Color(color))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
        )
        Spacer(modifier = Modifier.size(12.dp))
        Text(text = hex, style = MaterialTheme.typography.titleMedium)
        // The weighted spacer takes all leftover width, so the button stays at the trailing edge
        // whatever the hex length.
        Spacer(modifier = Modifier.weight(1f))
        // Only message is written here, and showing it is up to whatever reads that state.
        OutlinedButton(onClick = {
            clipboard.setText(AnnotatedString(hex))
            message.value = "已复制 $hex"
        }) { CopyButtonContent() }
    }
}
