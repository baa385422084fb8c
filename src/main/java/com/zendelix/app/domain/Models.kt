/*
 * Converts remote DTOs into domain models and fills missing names, icons and categories with fixed
 * fallbacks. Parse results need the most work. Image entries, whether plain strings or objects,
 * become a gallery that is split into parallel still-image and live-video lists. videoOptions
 * merges the main play URL with the backups into a quality list with no duplicate URLs. The
 * mappers share no state and can be called in any order.
 */
package com.zendelix.app.domain

import com.zendelix.app.data.remote.dto.AnnouncementDto
import com.zendelix.app.data.remote.dto.MusicSongDto
import com.zendelix.app.data.remote.dto.MusicSourceDto
import com.zendelix.app.data.remote.dto.ParseDataDto
import com.zendelix.app.data.remote.dto.ParseMusicDto
import com.zendelix.app.data.remote.dto.ParseRecordDto
import com.zendelix.app.data.remote.dto.ParseVideoBackupDto
import com.zendelix.app.data.remote.dto.ToolCategoryDto
import com.zendelix.app.data.remote.dto.ToolDto
import com.zendelix.app.data.remote.dto.UserDto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Mappers from DTOs to UI‑facing domain models. */

fun UserDto.toDomain() = User(id, name, username, email, nickname, avatar)

/**
 * A tool without a name shows its id.
 */
fun ToolDto.toDomain() = Tool(
    id = id,
    name = name ?: id,
    description = description.orEmpty(),
    icon = icon ?: "Wrench",
    category = category ?: "misc",
    enabled = enabled,
    offline = offline,
    pinned = pinned,
    sortOrder = sortOrder,
)

/**
 * Slug tries slug, then id, then "misc". Name tries name, then slug. So a category with only an id
 * gets slug = id but the fixed default name.
 */
fun ToolCategoryDto.toDomain() = ToolCategory(
    slug = slug ?: id ?: "misc",
    name = name ?: slug ?: "其他",
    description = description.orEmpty(),
    icon = icon ?: "Category",
    sortOrder = sortOrder,
)

fun ParseVideoBackupDto.toDomain() = VideoBackup(
    label = label.orEmpty(),
    quality = quality,
    url = url.orEmpty(),
    size = size,
    sizeLabel = sizeLabel,
    width = width,
    height = height,
    format = format,
    codec = codec,
)

/** Flatten play_url + video_backup into a deduplicated list of options for the quality picker. */
fun ParseData.videoOptions(): List<VideoOption> = buildList {
    // A blank play URL counts as absent and adds no option.
    val primary = playUrl?.ifBlank { null }
    // The default option takes the size of the whole ParseData, not the size of a backup.
    if (primary != null) add(VideoOption("默认画质", primary, this@videoOptions.size))
    // distinctBy keeps the first entry for each URL. For playUrl "a" with backups "a" and "b", the
    // result is the default "a", then "b".
    videoBackup.filter { it.url.isNotBlank() }.forEach { add(VideoOption(it.qualityLabel, it.url, it.size)) }
}.distinctBy { it.url }

fun ParseMusicDto.toDomain() = Music(title, author, url, cover)

/** JSON element → URLs. Handles plain string items as well as
 *  [{"url": "...", "live_url": "..."}] and [{"cover":"..","video":".."}] shapes. */
private fun JsonElement.toGalleryImage(): GalleryImage? = when (this) {
    is JsonPrimitive -> contentOrNull?.ifBlank { null }?.let { GalleryImage(it) }
    is JsonObject -> {
        // "url" is preferred over "cover", and a blank value counts as missing.
        val url = (this["url"]?.jsonPrimitive?.contentOrNull
            ?: this["cover"]?.jsonPrimitive?.contentOrNull)?.ifBlank { null }
        // The live URL is tried from live_url, then video_url, then video.
        val live = (this["live_url"]?.jsonPrimitive?.contentOrNull
            ?: this["video_url"]?.jsonPrimitive?.contentOrNull
            ?: this["video"]?.jsonPrimitive?.contentOrNull)?.ifBlank { null }
        // An object with no usable still URL is dropped, even if it has a live URL.
        url?.let { GalleryImage(it, live) }
    }
    else -> null
}

fun ParseDataDto.toDomain(): ParseData {
    // Images may arrive as plain strings or as objects with still and live URLs.
    val gallery = images.mapNotNull { it.toGalleryImage() }
    // Both image lists come from one gallery list, so index i in images matches index i in
    // imageLives.
    return ParseData(
        title = title,
        desc = desc,
        author = author,
        cover = cover,
        platform = platform,
        type = type,
        playUrl = playUrl,
        videoBackup = videoBackup.map { it.toDomain() },
        images = gallery.map { it.url },   // still-image urls only
        imageLives = gallery.map { it.liveUrl },   // 实况 video per image (null for plain images)
        music = music?.toDomain(),
        duration = duration,
        size = size,
    )
}

fun ParseRecordDto.toDomain() = ParseRecord(
    id = id,
    platform = platform,
    cover = cover,
    title = title,
    author = author,
    videoUrl = videoUrl,
    duration = duration,
    createdAt = createdAt,
)

fun MusicSourceDto.toDomain() = MusicSource(source, name ?: source)

/**
 * A blank cover or url becomes null, so callers only need to check for null.
 */
fun MusicSongDto.toDomain() = MusicSong(
    id = id,
    source = source,
    title = title ?: "未知歌曲",
    author = author ?: "",
    cover = cover?.takeIf { it.isNotBlank() },
    duration = duration,
    url = url?.takeIf { it.isNotBlank() },
)

/**
 * A missing title becomes an empty string.
 */
fun AnnouncementDto.toDomain() = Announcement(id, title ?: "", content, level)
