package com.zendelix.app.tools.builtin

import android.graphics.Bitmap

/**
 * Pairs encoded GIF bytes with an optional first-frame bitmap.
 */
data class GifResult(val bytes: ByteArray, val firstFrame: Bitmap?)
