/*
 * Holds the navigation route patterns and builds concrete routes for the two that take arguments.
 */
package com.zendelix.app.ui

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val HOME = "home"
    const val TOOLS = "tools"
    const val TOOL = "tool/{toolId}"
    const val PARSE = "parse"
    const val RECORDS = "records"
    const val DOWNLOADS = "downloads"
    const val PROFILE = "profile"
    const val LOGIN = "login"
    const val PLAYER = "player?url={url}&title={title}&start={start}&queue={queue}"
    const val SETTINGS = "settings"
    const val ANNOUNCEMENTS = "announcements"
    const val ABOUT = "about"
    const val FEEDBACK = "feedback"

    fun tool(toolId: String) = "tool/$toolId"

    /**
     * Uri-encodes each text argument and turns a null title or queue into an empty value, so every
     * placeholder in PLAYER gets filled.
     */
    fun player(url: String, title: String?, startPositionMs: Long = 0L, queueId: String? = null): String =
        "player?url=${Uri.encode(url)}&title=${Uri.encode(title.orEmpty())}&start=$startPositionMs&queue=${Uri.encode(queueId.orEmpty())}"
}
