/*
 * A click action tied to one queue item. When invoked, it passes that item's id to the view
 * model's viewQueueItem.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class ViewQueueItemAction(
    private val vm: ParseViewModel,
    private val item: ParseQueueEntity,
) : () -> Unit {
    override fun invoke() { vm.viewQueueItem(item.id) }

}
