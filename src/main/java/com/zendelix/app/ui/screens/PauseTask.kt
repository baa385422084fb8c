/*
 * Binds one download task to the view model as a no-argument action that pauses it by id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.download.DownloadTask
import com.zendelix.app.ui.DownloadsViewModel

internal class PauseTask(
    private val model: DownloadsViewModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.pause(task.id)
    }
}
