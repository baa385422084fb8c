/*
 * Binds one download task to the view model as a no-argument action that resumes it by id.
 */
package com.zendelix.app.ui.screens

import com.zendelix.app.download.DownloadTask
import com.zendelix.app.ui.DownloadsViewModel

internal class ResumeTask(
    private val model: DownloadsViewModel,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        model.resume(task.id)
    }
}
