/*
 * Supplies player configuration: a load control with fixed buffer durations, and a media source
 * factory whose reads go through the shared VideoCache before falling back to the network.
 * cacheMediaSourceFactory builds a new factory on each call, but every one wraps the same
 * SimpleCache, because VideoCache.get returns its single instance.
 */
package com.zendelix.app.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.zendelix.app.download.VideoCache

/**
 * 视频渲染器 ExoPlayer 实例共用的默认项。
 *
 * [loadControl] 用更宽的缓冲窗口(15 秒到 60 秒)。
 *
 * [cacheMediaSourceFactory] 把 [CacheDataSource.Factory] 接到共享的 [VideoCache] 上,让重新观看同一集
 * 走磁盘缓存、不再走网络。
 */
object PlayerDefaults {

    /**
     * Playback starts once 1 s is buffered, or once 2 s is buffered after a rebuffer, while
     * loading keeps between 15 s and 60 s buffered ahead.
     */
    @OptIn(UnstableApi::class)
    fun loadControl(): DefaultLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ 15_000,
            /* maxBufferMs = */ 60_000,
            /* bufferForPlaybackMs = */ 1_000,
            /* bufferForPlaybackAfterRebufferMs = */ 2_000,
        )
        .build()

    /**
     * 走 [VideoCache] 共享实例的 [DefaultMediaSourceFactory]。需要时起播接缓存,
     * 重看时直接读磁盘。
     */
    @OptIn(UnstableApi::class)
    fun cacheMediaSourceFactory(context: Context): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(cacheDataSourceFactory(context))

    /** 以 [VideoCache] 为缓存、[DefaultDataSource] 为上游的 [CacheDataSource.Factory]。 */
    @OptIn(UnstableApi::class)
    private fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(VideoCache.get(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
}
