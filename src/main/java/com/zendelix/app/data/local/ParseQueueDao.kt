package com.zendelix.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ParseQueueDao {
    @Query("select * from parse_queue order by createdAt desc")
    fun observeAll(): Flow<List<ParseQueueEntity>>

    @Query("select * from parse_queue order by createdAt desc")
    suspend fun all(): List<ParseQueueEntity>

    /**
     * Oldest queued row first; null when nothing is queued.
     */
    @Query("select * from parse_queue where status = 'queued' order by createdAt asc limit 1")
    suspend fun nextPending(): ParseQueueEntity?

    @Query("select * from parse_queue where url = :url limit 1")
    suspend fun findByUrl(url: String): ParseQueueEntity?

    @Query("select * from parse_queue where id = :id")
    suspend fun findById(id: String): ParseQueueEntity?

    @Upsert
    suspend fun upsert(item: ParseQueueEntity)

    @Update
    suspend fun update(item: ParseQueueEntity)

    /**
     * Puts rows left in 'parsing' back to 'queued' with the error cleared, so nextPending() picks
     * them up again.
     */
    @Query("update parse_queue set status = 'queued', error = null where status = 'parsing'")
    suspend fun resetParsing()

    /**
     * Only completed and failed rows go; queued and parsing ones stay.
     */
    @Query("delete from parse_queue where status in ('completed','failed')")
    suspend fun clearDone()

    @Query("delete from parse_queue")
    suspend fun clearAll()

    @Query("delete from parse_queue where id = :id")
    suspend fun deleteById(id: String)
}
