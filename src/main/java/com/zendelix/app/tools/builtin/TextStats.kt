package com.zendelix.app.tools.builtin

/* ===== 文本统计 ===== */

data class TextStats(
    val total: Int,     // 字符总数
    val noSpace: Int,   // 非空白字符数
    val cjk: Int,       // CJK 汉字数
    val words: Int,     // 词数
    val lines: Int,     // 行数
    val digits: Int     // 数字计数
)
