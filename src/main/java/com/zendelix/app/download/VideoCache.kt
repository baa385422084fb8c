/*
 * Lazily creates one disk-backed SimpleCache in the app cache directory and hands that same
 * instance out on every later get call, whatever Context is passed.
 */
package com.zendelix.app.download

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * App 粒度的共享 ExoPlayer 视频缓存。
 *
 * 一个磁盘目录只能由一个 SimpleCache 实例管理,所以这里用双重检查的懒单例。
 *
 *  - LRU evictor capped at 512 MB。
 *  - 缓存索引由 StandaloneDatabaseProvider 保存。
 */
@UnstableApi
object VideoCache {
    private const val MAX_BYTES: Long = 512L * 1024 * 1024 // 512 MB

    @Volatile
    private var instance: SimpleCache? = null

    fun get(context: Context): SimpleCache =
        instance ?: synchronized(this) {
            // Rechecked under the lock so two threads racing past the first read cannot both open
            // a cache on the same directory.
            instance ?: SimpleCache(
                File(context.cacheDir, "video_cache"),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(context),
            ).also { instance = it }
        }
}
