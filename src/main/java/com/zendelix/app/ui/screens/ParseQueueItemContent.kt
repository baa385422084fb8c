package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

/** Queue item row content lambda extracted from the LazyColumn itemContent. */
private class ParseQueueItemContent(
    private val items: List<ParseQueueEntity>,
    private val vm: ParseViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is out of range, so i must index the same list the LazyColumn was
        // sized from.
        val entity = items[i]
        // Retry, download and offline calls get the whole entity; cancel and remove need only its
        // id.
        QueueRow(
            entity = entity,
            onRetry = { vm.retryFromQueue(entity) },
            onCancel = { vm.cancelParse(entity.id) },
            onRemove = { vm.removeFromQueue(entity.id) },
            onDownload = { vm.downloadFromQueue(entity) },
            onAddToOffline = { vm.addFromQueueToOfflineQueue(entity) },
        )
    }
}
