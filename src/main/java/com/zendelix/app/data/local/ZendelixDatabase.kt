/*
 * Room database holding the parse queue and download task tables. It hands out one lazily built
 * instance per process. get() checks a volatile field, then checks again inside a lock, so
 * concurrent first calls build only one database.
 */
package com.zendelix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ParseQueueEntity::class, DownloadTaskEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class ZendelixDatabase : RoomDatabase() {
    abstract fun parseQueueDao(): ParseQueueDao
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var instance: ZendelixDatabase? = null

        // v2 -> v3：下载任务表新增 coverUrl 列，老数据不丢
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only the 2→3 step is registered. Opening a database from any other older version
                // goes to fallbackToDestructiveMigration, which drops and recreates the tables.
                db.execSQL("ALTER TABLE download_task ADD COLUMN coverUrl TEXT DEFAULT NULL")
            }
        }

        fun get(context: Context): ZendelixDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the process-wide instance from holding on to an
                // Activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ZendelixDatabase::class.java,
                    "zendelix.db",
                ).addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
    }
}
