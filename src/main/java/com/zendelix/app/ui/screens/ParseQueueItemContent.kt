package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

/** Content of one row of the parse queue's LazyColumn. */
internal class ParseQueueItemContent(
    private val items: List<ParseQueueEntity>,
    private val vm: ParseViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is out of range, so i must index the same list the LazyColumn was
        // sized from.
        val entity = items[i]
        // Each action captures the entity and calls the view model with its id; re-parse is a
        // retry of the same entry.
        QueueRow(
            entity = entity,
            onRetry = RetryQueueItemAction(vm, entity),
            onReparse = ReparseQueueItemAction(vm, entity),
            onRemove = RemoveQueueItemAction(vm, entity),
            onView = ViewQueueItemAction(vm, entity),
            onDownload = DownloadQueueItemAction(vm, entity),
        )
    }
}
