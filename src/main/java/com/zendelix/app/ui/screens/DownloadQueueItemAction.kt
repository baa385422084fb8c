/*
 * Binds one queue item to its view model so that a click asks for that item to be downloaded by
 * id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class DownloadQueueItemAction(
    private val vm: ParseViewModel,
    private val item: ParseQueueEntity,
) : () -> Unit {
    /**
     * The id is read from the item captured when this action was created.
     */
    override fun invoke() { vm.downloadQueueItem(item.id) }

}
