/*
 * Binds one task to an open callback as a no-argument action, so a click opens that task.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.download.DownloadTask

internal class OpenTask(
    private val openTask: (DownloadTask) -> Unit,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        openTask(task)
    }
}
