/*
 * Lists the built-in tools, each paired with a fixed string id; from maps such a string back to
 * its entry.
 */
package com.zendelix.app.tools

/**
 * Stable identifier for each built-in tool; [from] looks a tool up by its string [id].
 */
enum class ToolId(val id: String) {
    /**
     * The lowercase id string, not the constant name, is what from matches against.
     */
    IMAGE_COMPRESS("image-compress"),
    IMAGE_CONVERT("image-convert"),
    IMAGE_WATERMARK("image-watermark"),
    IMAGE_GRID("image-grid"),
    IMAGE_STITCH("image-stitch"),
    IMAGE_COLOR("image-color"),
    VIDEO_TO_GIF("video-to-gif"),
    VIDEO_AUDIO("video-audio"),
    VIDEO_FRAMES("video-frames"),
    VIDEO_COVER("video-cover"),

    FILE_TRANSFER("file-transfer"),
    FILE_MD5("file-md5"),
    FILE_RENAME("file-rename"),

    TEXT_CLEAN("text-clean"),
    TEXT_COUNT("text-count"),
    TEXT_CONVERT("text-convert"),
    TEXT_SENSITIVE("text-sensitive"),

    LINK_SHORT("link-short"),
    QR_GENERATE("qr-generate"),
    QR_SCAN("qr-scan"),

    VIDEO_PARSE("video-parse"),
    MUSIC_PARSE("music-parse"),

    MISC_TIMESTAMP("misc-timestamp"),
    MISC_UNIT("misc-unit"),
    MISC_BASE64("misc-base64"),
    MISC_URL("misc-url");

    companion object {
        /**
         * Scans all entries and compares ids exactly, so the match is case-sensitive; any string
         * not listed, including an empty one, yields null.
         */
        fun from(id: String): ToolId? = entries.firstOrNull { it.id == id }
    }
}
