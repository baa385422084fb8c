/*
 * Room queries over the download_task table: a Flow of every row for observers, snapshot reads
 * grouped by status, writes by whole row or by id, and bulk status changes. Status is matched as
 * plain strings: queued and running count as downloading, paused is held back, and completed,
 * failed and cancelled count as finished. Callers must write exactly these values.
 */
package com.zendelix.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
  @Query("select * from download_task order by createdAt desc")
  fun observeAll(): Flow<List<DownloadTaskEntity>>

  /**
   * Returns oldest first, while downloading() returns the same rows newest first. Paused rows
   * appear in neither list.
   */
  @Query("select * from download_task where status in ('queued','running') order by createdAt asc")
  suspend fun pending(): List<DownloadTaskEntity>

  @Query("select * from download_task where id = :id")
  suspend fun findById(id: String): DownloadTaskEntity?

  /** 活跃任务里的同名同地址任务：用于重复下载防护；只算排队/下载/暂停中，完成/失败/取消均可重下。 */
  @Query("select * from download_task where url = :url and filename = :filename and status in ('queued','running','paused') limit 1")
  suspend fun findActiveByUrlAndName(url: String, filename: String): DownloadTaskEntity?

  @Query("select * from download_task where status in ('queued','running') order by createdAt desc")
  suspend fun downloading(): List<DownloadTaskEntity>

  @Query("select * from download_task where status in ('completed','failed','cancelled') order by createdAt desc")
  suspend fun finished(): List<DownloadTaskEntity>

  /**
   * Inserts a new row, or replaces the row that has the same id.
   */
  @Upsert
  suspend fun upsert(item: DownloadTaskEntity)

  /**
   * Matches the row by primary key. It changes nothing when no row has that id, whereas upsert
   * would insert one.
   */
  @Update
  suspend fun update(item: DownloadTaskEntity)

  @Query("delete from download_task where status in ('completed','failed','cancelled')")
  suspend fun clearFinished()

  /**
   * In one statement, moves every queued or running row to paused and sets a fixed error text.
   * Afterwards pending() skips those rows and updateProgress no longer writes to them.
   */
  @Query("update download_task set status = 'paused', error = '用户暂停' where status in ('queued','running')")
  suspend fun pauseDownloading()

  /**
   * Also deletes active and paused tasks, not only finished ones.
   */
  @Query("delete from download_task")
  suspend fun clearAll()

  /** Progress of a running task; a task paused meanwhile keeps its status. */
  @Query("update download_task set received = :received, size = :size where id = :id and status = 'running'")
  suspend fun updateProgress(id: String, received: Long, size: Long?)

  @Query("delete from download_task where id = :id")
  suspend fun deleteById(id: String)
}
