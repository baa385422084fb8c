package com.zendelix.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

private fun Context.queryName(uri: Uri): Pair<String, Long> {
    var name: String? = null
    var size = 0L
    contentResolver.query(uri, null, null, null, null)?.use { cur ->
        val nameIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIdx = cur.getColumnIndex(OpenableColumns.SIZE)
        if (cur.moveToFirst()) {
            name = if (nameIdx >= 0) cur.getString(nameIdx) else null
            // Size is 0 when the provider omits the column or reports null.
            size = if (sizeIdx >= 0 && !cur.isNull(sizeIdx)) cur.getLong(sizeIdx) else 0L
        }
    }
    // Falls back to the URI's last path segment, then "file", when no display name is available.
    return (name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file") to size
}

private fun readable(e: Throwable): String = e.message ?: "操作失败，请稍后重试"
