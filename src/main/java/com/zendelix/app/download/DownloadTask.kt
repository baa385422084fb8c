package com.zendelix.app.download

import com.zendelix.app.data.local.DownloadTaskEntity

/** 界面层使用的下载任务。 */
data class DownloadTask(
    val id: String,
    val title: String,
    val url: String,
    val filename: String,
    val size: Long?,
    val received: Long,
    val status: DownloadStatus,
    val error: String?,
    val savedPath: String?,
    val contentUri: String?,
    val mime: String?,
) {
    /** 0..1 once the total size is known, else null. */
    val progress: Float?
        get() = size?.takeIf { it > 0L }?.let { (received.toFloat() / it).coerceIn(0f, 1f) }
}

fun DownloadTaskEntity.toDomain(): DownloadTask = DownloadTask(
    id = id,
    title = title,
    url = url,
    filename = filename,
    size = size,
    received = received,
    status = DownloadStatus.fromWire(status),
    error = error,
    savedPath = savedPath,
    contentUri = contentUri,
    mime = mime,
)
