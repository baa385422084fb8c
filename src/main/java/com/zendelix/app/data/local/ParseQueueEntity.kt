package com.zendelix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * status is a plain string; the DAO uses pending, parsing, success, error.
 */
@Entity(tableName = "parse_queue")
data class ParseQueueEntity(
    @PrimaryKey val id: String,
    val url: String,
    val status: String,
    val provider: String?,
    val recordId: Int?,
    val error: String?,
    val resultJson: String?,
    val createdAt: Long,
)
