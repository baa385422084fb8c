/*
 * A click action tied to one queue item. When invoked, it calls the view model's retry with that
 * item's id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.ui.ParseViewModel

internal class ReparseQueueItemAction(
    private val vm: ParseViewModel,
    private val item: ParseQueueEntity,
) : () -> Unit {
    /**
     * This is the same call that RetryQueueItemAction makes, so re-parsing and retrying reach the
     * view model the same way.
     */
    override fun invoke() { vm.retry(item.id) }

}
