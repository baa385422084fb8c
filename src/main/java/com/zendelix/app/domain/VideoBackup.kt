/*
 * Serializable alternative video source whose display labels are derived from whichever optional
 * fields are present.
 */
package com.zendelix.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class VideoBackup(
    val label: String,
    val quality: String?,
    val url: String,
    val size: Long?,
    val sizeLabel: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val format: String? = null,
    val codec: String? = null,
) {
    /**
     * Requires both dimensions but reads only height, so 1920x1080 yields "1080p".
     */
    val resolutionLabel: String?
        get() = if (width != null && height != null) {
            "${height}p"
        } else {
            null
        }

    /**
     * Blank quality or label falls through to the next choice, and the fixed literal is the last
     * resort.
     */
    val qualityLabel: String
        get() = quality?.takeIf { it.isNotBlank() }
            ?: label.takeIf { it.isNotBlank() }
            ?: resolutionLabel
            ?: "备用线路"
}
