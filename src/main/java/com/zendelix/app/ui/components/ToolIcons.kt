/*
 * Resolves the string ids the app uses for tools and categories into Material filled icons for
 * Compose. toolIcon is the entry point: it first compares the tool id against its fixed table, and
 * only when nothing matches does it pass the caller's category name on to categoryIcon.
 * categoryIcon then gives the final answer, defaulting to Widgets. Both functions are pure lookups
 * with no shared state, so they can be called in any order and as often as recomposition demands.
 */
package com.zendelix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tool ids must match exactly; any unlisted id uses the category icon instead. With the default
 * empty fallbackIcon, an unknown tool ends up with Widgets. Several tools share one icon (Search
 * serves text-sensitive, file-md5 and video-parse), so an icon cannot be mapped back to a single
 * tool.
 */
fun toolIcon(toolId: String, fallbackIcon: String = ""): ImageVector = when (toolId) {
    "text-clean" -> Icons.Filled.Description
    "text-convert" -> Icons.Filled.SwapHoriz
    "text-count" -> Icons.Filled.Calculate
    "text-sensitive" -> Icons.Filled.Search
    "link-short" -> Icons.Filled.Link
    "qr-generate" -> Icons.Filled.QrCode
    "qr-scan" -> Icons.Filled.QrCodeScanner
    "misc-base64" -> Icons.Filled.Code
    "misc-url" -> Icons.Filled.Link
    "misc-timestamp" -> Icons.Filled.AccessTime
    "misc-unit" -> Icons.Filled.Straighten
    "file-md5" -> Icons.Filled.Search
    "file-rename" -> Icons.Filled.DriveFileRenameOutline
    "file-transfer" -> Icons.Filled.CloudDownload
    "image-compress" -> Icons.Filled.Compress
    "image-convert" -> Icons.Filled.SwapHoriz
    "image-watermark" -> Icons.Filled.TextFields
    "image-grid" -> Icons.Filled.GridOn
    "image-stitch" -> Icons.Filled.Layers
    "image-color" -> Icons.Filled.Colorize
    "video-parse" -> Icons.Filled.Search
    "video-audio" -> Icons.Filled.MusicNote
    "video-cover" -> Icons.Filled.PhotoLibrary
    "video-to-gif" -> Icons.Filled.Movie
    "video-frames" -> Icons.Filled.PhotoCamera
    // Unknown tools fall back to their category's icon
    else -> categoryIcon(fallbackIcon)
}

/**
 * Compares the name exactly and case-sensitively against six names, each the same as the name of
 * the icon it returns, so "Image" gives Icons.Filled.Image but "image" or "Images" gives Widgets.
 * As a trace, toolIcon("image-resize", "Image") matches no tool id, reaches this function with
 * "Image", and returns the Image icon. Any other string, including the empty default passed on by
 * toolIcon, lands on Widgets, so this function always returns an icon.
 */
fun categoryIcon(icon: String): ImageVector = when (icon) {
    "Description" -> Icons.Filled.Description
    "Link" -> Icons.Filled.Link
    "Build" -> Icons.Filled.Build
    "Image" -> Icons.Filled.Image
    "Movie" -> Icons.Filled.Movie
    "Folder" -> Icons.Filled.Folder
    else -> Icons.Filled.Widgets
}
