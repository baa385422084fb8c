/*
 * Draws the header row above the parse queue. It shows a title, the item count and buttons that
 * act on the whole queue. Every part of the row reads the shared queue State, so the row is drawn
 * again whenever the list changes. The buttons send their clicks straight to the view model's
 * downloadAll and clearDone methods.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class ParseQueueHeaderItem(
    private val vm: ParseViewModel,
    private val queue: State<List<ParseQueueEntity>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The row fills the width and centers its children vertically, so the smaller count label
        // lines up with the larger title.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("解析队列", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(8.dp))
            // The count shows only when the list is not empty. For example, three entries show
            // "3", and an empty queue shows nothing next to the title.
            if (queue.value.isNotEmpty()) { Text(queue.value.size.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            // This weighted spacer takes up the leftover width, which pushes any buttons after it
            // to the right end of the row.
            Spacer(Modifier.weight(1f))
            // "Download all" appears only while at least one entry has the exact status string
            // "success". Any other status value does not count.
            if (queue.value.any { it.status == "success" }) { TextButton(onClick = vm::downloadAll) { Text("全部下载") } }
            // "Remove completed" appears for any queue that is not empty, even when nothing in it
            // has finished.
            if (queue.value.isNotEmpty()) { TextButton(onClick = vm::clearDone) { Text("移除已完成") } }
        }
    }

}
