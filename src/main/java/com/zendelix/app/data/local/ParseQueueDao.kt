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
     * Oldest pending row first; null when nothing is pending.
     */
    @Query("select * from parse_queue where status = 'pending' order by createdAt asc limit 1")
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
     * Puts rows left in 'parsing' back to 'pending' with the error cleared, so nextPending() picks
     * them up again.
     */
    @Query("update parse_queue set status = 'pending', error = null where status = 'parsing'")
    suspend fun resetParsing()

    /**
     * Only success and error rows go; pending and parsing ones stay.
     */
    @Query("delete from parse_queue where status in ('success','error')")
    suspend fun clearDone()

    @Query("delete from parse_queue")
    suspend fun clearAll()

    @Query("delete from parse_queue where id = :id")
    suspend fun deleteById(id: String)
}
