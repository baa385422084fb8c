/*
 * UI state for the MD5 tool: adjustment result, link upload, saving progress and errors.
 */
package com.zendelix.app.util

data class Md5ToolState(
    val processing: Boolean = false,
    val result: Md5AdjustResult? = null,
    val uploadingLink: Boolean = false,
    val shareLink: String? = null,
    val saving: Boolean = false,
    val saveMessage: String? = null,
    val error: String? = null,
)
