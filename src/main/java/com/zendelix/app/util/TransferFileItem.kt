/*
 * One file in a transfer batch: its Uri, name and size, plus upload progress, status, link or
 * error.
 */
package com.zendelix.app.util

import android.net.Uri

data class TransferFileItem(
    val id: String,
    val uri: Uri,
    val name: String,
    val size: Long,
    val progress: Float = 0f,
    val status: TransferFileStatus = TransferFileStatus.PENDING,
    val link: String? = null,
    val error: String? = null,
)
