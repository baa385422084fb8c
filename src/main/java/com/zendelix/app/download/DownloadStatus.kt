package com.zendelix.app.download

/** A download task's state; [toWire] gives the word stored in download_task.status. */
enum class DownloadStatus(private val wire: String) {
    PENDING("queued"),
    RUNNING("running"),
    PAUSED("paused"),
    DONE("completed"),
    ERROR("failed"),
    CANCELLED("cancelled");

    fun toWire(): String = wire

    companion object {
        fun fromWire(value: String): DownloadStatus = entries.firstOrNull { it.wire == value } ?: ERROR
    }
}
