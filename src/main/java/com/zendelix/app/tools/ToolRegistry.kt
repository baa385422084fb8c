/*
 * Holds the fixed catalogue of tool categories and tool definitions, and builds from it a list of
 * domain Tool records used as a static fallback. Each definition names its category by a string
 * that matches the first value of one entry in categories, so a new tool should reuse one of those
 * six keys. find resolves a ToolId back to its definition.
 */
package com.zendelix.app.tools

import com.zendelix.app.domain.Tool
import com.zendelix.app.domain.ToolCategory

/**
 * A Kotlin object is created once, on first access, and its properties are initialised top to
 * bottom; fallbackTools reads all, so it must stay declared after all or it would see an
 * uninitialised list.
 */
object ToolRegistry {

    /**
     * The first value of each category is the key that entries of all refer to; the other strings
     * and the trailing number are passed through unchanged.
     */
    val categories: List<ToolCategory> = listOf(
        ToolCategory("image", "图片工具", "压缩、转换、水印与拼图", "Image", 1),
        ToolCategory("video", "视频工具", "转码、取帧与音频提取", "Movie", 2),
        ToolCategory("file", "文件工具", "中转、指纹与批量处理", "Folder", 3),
        ToolCategory("text", "文本工具", "排版清理与格式转换", "Description", 4),
        ToolCategory("link", "链接二维码", "短链、二维码与解析", "Link", 5),
        ToolCategory("misc", "其他工具", "时间、编码与换算", "Build", 6),
    )

    // 文件中转、短链生成、视频解析、音乐解析默认禁用，由用户按需开启。
    val all: List<ToolDefinition> = listOf(
        // ---- 图片 ----
        ToolDefinition(ToolId.IMAGE_COMPRESS, "图片压缩", "指定质量压缩图片体积", "image", offline = true),
        ToolDefinition(ToolId.IMAGE_CONVERT, "格式转换", "JPG / PNG / WEBP 互转", "image"),
        ToolDefinition(ToolId.IMAGE_WATERMARK, "图片水印", "添加文字或图片水印", "image"),
        ToolDefinition(ToolId.IMAGE_GRID, "九宫格切图", "一张图切成 9 宫格", "image"),
        ToolDefinition(ToolId.IMAGE_STITCH, "长图拼接", "多张图片纵向拼合", "image"),
        ToolDefinition(ToolId.IMAGE_COLOR, "颜色取色", "读取图片任意像素颜色", "image"),

        // ---- 视频 ----
        ToolDefinition(ToolId.VIDEO_TO_GIF, "视频转 GIF", "截取片段导出动图", "video"),
        ToolDefinition(ToolId.VIDEO_AUDIO, "提取音频", "从视频中导出音轨", "video"),
        ToolDefinition(ToolId.VIDEO_FRAMES, "视频取帧", "按时间点导出画面", "video"),
        ToolDefinition(ToolId.VIDEO_COVER, "视频封面", "提取首帧作为封面", "video"),

        // ---- 文件 ----
        ToolDefinition(ToolId.FILE_TRANSFER, "文件中转", "上传文件生成短链分享", "file", enabledByDefault = false, offline = false),
        ToolDefinition(ToolId.FILE_MD5, "MD5 修改", "追加隐写字节生成新指纹", "file"),
        ToolDefinition(ToolId.FILE_RENAME, "批量重命名", "按规则批量重命名文件", "file"),

        // ---- 文本 ----
        ToolDefinition(ToolId.TEXT_CLEAN, "文本清理", "去除空行、空格与排版", "text"),
        ToolDefinition(ToolId.TEXT_COUNT, "字数统计", "统计字符、单词与行数", "text", offline = true),
        ToolDefinition(ToolId.TEXT_CONVERT, "繁简转换", "简体与繁体互转", "text"),
        ToolDefinition(ToolId.TEXT_SENSITIVE, "敏感词检测", "检测文本中的敏感词", "text"),

        // ---- 链接 / 二维码 ----
        ToolDefinition(ToolId.LINK_SHORT, "短链生成", "长链接一键转短链", "link", enabledByDefault = false),
        ToolDefinition(ToolId.QR_GENERATE, "二维码生成", "文本生成二维码", "link", offline = true),
        ToolDefinition(ToolId.QR_SCAN, "二维码识别", "从图片识别二维码", "link"),
        ToolDefinition(ToolId.VIDEO_PARSE, "视频解析", "多平台视频去水印解析", "link", enabledByDefault = false),
        ToolDefinition(ToolId.MUSIC_PARSE, "音乐解析", "搜索全网音乐试听与下载", "link", enabledByDefault = false),

        // ---- 其他 ----
        ToolDefinition(ToolId.MISC_TIMESTAMP, "时间戳转换", "时间戳与日期互转", "misc"),
        ToolDefinition(ToolId.MISC_UNIT, "单位换算", "长度、重量、数据换算", "misc"),
        ToolDefinition(ToolId.MISC_BASE64, "Base64", "Base64 编解码", "misc"),
        ToolDefinition(ToolId.MISC_URL, "URL 编解码", "链接编码与解码", "misc"),
    )

    /** 由 [all] 生成的静态兜底工具列表。 */
    val fallbackTools: List<Tool> = all.map {
        // Tool takes its arguments by position, so this order must follow its constructor. The
        // enum id is unwrapped to its id value. Entries that do not set enabledByDefault, offline
        // or pinned carry over the defaults of ToolDefinition. The icon slot is left blank, and
        // the last argument is always 0 here.
        Tool(
            it.id.id,
            it.name,
            it.description,
            "", // 图标留空
            it.category,
            it.enabledByDefault,
            it.offline,
            it.pinned,
            0,
        )
    }

    /**
     * Scans all in list order and returns the first definition whose id matches, or null when none
     * does.
     */
    fun find(id: ToolId): ToolDefinition? = all.firstOrNull { it.id == id }
}
