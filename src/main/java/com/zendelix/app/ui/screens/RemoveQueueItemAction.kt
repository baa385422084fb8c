/*
 * A click action tied to one queue item. When invoked, it asks the view model to remove that item
 * by its id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class RemoveQueueItemAction(
    private val vm: ParseViewModel,
    private val item: ParseQueueEntity,
) : () -> Unit {
    override fun invoke() { vm.remove(item.id) }

}
