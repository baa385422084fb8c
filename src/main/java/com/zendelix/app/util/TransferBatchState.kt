/*
 * UI state of a batch upload: its files, upload flag, QR code image, link and error.
 */
package com.zendelix.app.util

import android.graphics.Bitmap

data class TransferBatchState(
    val files: List<TransferFileItem> = emptyList(),
    val uploading: Boolean = false,
    val qrBitmap: Bitmap? = null,
    val qrLink: String? = null,
    val error: String? = null,
)
