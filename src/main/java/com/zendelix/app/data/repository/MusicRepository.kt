package com.zendelix.app.data.repository

import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.MusicParseRequest
import com.zendelix.app.data.remote.dto.MusicResolveRequest
import com.zendelix.app.domain.MusicResolved
import com.zendelix.app.domain.MusicSong
import com.zendelix.app.domain.MusicSource
import com.zendelix.app.domain.toDomain
import java.io.IOException
import kotlinx.serialization.json.Json

/** 音乐：音源 / 搜索 / 播放地址解析 / 链接解析。 */
class MusicRepository(private val api: ApiService) {

    /**
     * Unknown response fields are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun sources(): Result<List<MusicSource>> = runCatching {
        apiCall(json) { api.musicSources() }.items.map { it.toDomain() }
    }

    suspend fun search(keyword: String, source: String?, limit: Int = 15): Result<List<MusicSong>> =
        runCatching {
            val songs = apiCall(json) { api.musicSearch(keyword, source, limit) }.items.map { it.toDomain() }
            // An empty list counts as a failure, so a successful search always holds at least one
            // song.
            if (songs.isEmpty()) throw IOException("没有找到相关歌曲")
            songs
        }

    /** 解析真实播放地址（含歌词）。 */
    suspend fun resolve(id: String, source: String?, quality: String? = null): Result<MusicResolved> =
        runCatching {
            val r = apiCall(json) { api.musicResolve(MusicResolveRequest(id, source, quality)) }
            val url = r.url
            // A null or blank URL fails the call, and a blank lyric becomes null.
            if (url.isNullOrBlank()) throw IOException("未获取到播放地址")
            MusicResolved(url, r.lyric?.takeIf { it.isNotBlank() })
        }

    /** 歌曲链接解析。 */
    suspend fun parse(text: String, quality: String? = null): Result<MusicSong> = runCatching {
        val item = apiCall(json) { api.musicParse(MusicParseRequest(text, quality)) }.item
        val song = item?.toDomain()
        // This check is also true when item or song is null, so the !! below cannot throw.
        if (song?.url.isNullOrBlank()) throw IOException("未能解析出可播放的音乐")
        song!!
    }
}
