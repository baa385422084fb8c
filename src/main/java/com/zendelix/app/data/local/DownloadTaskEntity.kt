/*
 * Room row for one download task, keyed by a string id. Its coverUrl column default, NULL, matches
 * the column that the v2→v3 migration adds.
 */
package com.zendelix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "download_task")
data class DownloadTaskEntity(
  @PrimaryKey val id: String,
  @ColumnInfo(defaultValue = "") val title: String,
  val url: String,
  val filename: String,
  @ColumnInfo(defaultValue = "") val subdir: String,
  val size: Long?,
  val received: Long,
  val status: String,
  val error: String?,
  val savedPath: String?,
  val contentUri: String?,
  val mime: String?,
  val etag: String?,
  // 封面地址；旧任务为 null
  @ColumnInfo(defaultValue = "NULL") val coverUrl: String? = null,
  val createdAt: Long,
)
