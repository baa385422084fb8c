/*
 * A click action tied to one queue item. When invoked, it calls the view model's retry with that
 * item's id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class RetryQueueItemAction(
    private val vm: ParseViewModel,
    private val item: ParseQueueEntity,
) : () -> Unit {
    override fun invoke() { vm.retry(item.id) }

}
