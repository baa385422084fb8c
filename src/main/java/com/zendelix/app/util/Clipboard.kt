package com.zendelix.app.util

import android.content.ClipboardManager
import android.content.Context

/** Text of the clipboard's first item, or null when the clipboard is empty or holds no text. */
fun readClipboardText(context: Context): String? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = clipboard.primaryClip?.takeIf { it.itemCount > 0 } ?: return null
    return clip.getItemAt(0).coerceToText(context)?.toString()
}
