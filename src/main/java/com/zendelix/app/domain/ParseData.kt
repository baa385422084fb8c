/*
 * Serializable parsed media post whose derived accessors choose gallery or video, pick display
 * text, and gather non-blank media URLs for transfer.
 */
package com.zendelix.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class ParseData(
    val title: String?,
    val desc: String? = null,
    val author: String?,
    val cover: String?,
    val platform: String?,
    val type: String?,
    val playUrl: String?,
    val videoBackup: List<VideoBackup>,
    val images: List<String>,
    val imageLives: List<String?> = emptyList(),
    val music: Music?,
    val duration: Long?,
    val size: Long?,
) {
    /**
     * A post counts as a gallery when type is "images", or when it has images but playUrl is null
     * or empty.
     */
    val isGallery: Boolean
        get() = type == "images" || (images.isNotEmpty() && playUrl.isNullOrEmpty())

    val textContent: String?
        get() = desc?.takeIf { it.isNotBlank() } ?: title?.takeIf { it.isNotBlank() }

    /**
     * An out-of-range index or a blank entry yields null.
     */
    fun liveUrlAt(index: Int): String? = imageLives.getOrNull(index)?.takeIf { it.isNotBlank() }

    /** Non-blank play, backup and live URLs in that order, without duplicates. */
    fun transferSources(): List<String> = buildList {
        playUrl?.takeIf { it.isNotBlank() }?.let(::add)
        videoBackup.mapNotNull { it.url.takeIf(String::isNotBlank) }.forEach(::add)
        imageLives.mapNotNull { it?.takeIf(String::isNotBlank) }.forEach(::add)
    }.distinct()
}
