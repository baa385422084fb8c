package com.zendelix.app.util

/** One timed lyric line; [translation] is the line that shares its timestamp, if any. */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String? = null,
)

/** LRC text → timed lines, and the line for a playback position. */
object Lrc {
    private val timeTag = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

    /**
     * Lines carry one or more [mm:ss.xx] tags; tags without a time ([ti:], [ar:], …) are skipped.
     * A second line with the same time as an earlier one is taken as that line's translation.
     */
    fun parse(raw: String?): List<LyricLine> {
        if (raw.isNullOrBlank()) return emptyList()
        val byTime = LinkedHashMap<Long, LyricLine>()
        for (line in raw.lines().map { it.trim() }) {
            val tags = timeTag.findAll(line).toList()
            if (tags.isEmpty() || tags.first().range.first != 0) continue
            val text = line.substring(tags.last().range.last + 1).trim()
            for (t in tags) {
                val (m, s, f) = t.destructured
                val frac = if (f.isEmpty()) 0L else f.padEnd(3, '0').take(3).toLong()
                val ms = (m.toLong() * 60 + s.toLong()) * 1000 + frac
                val prev = byTime[ms]
                byTime[ms] = when {
                    prev == null -> LyricLine(ms, text)
                    prev.translation == null && text.isNotEmpty() -> prev.copy(translation = text)
                    else -> prev
                }
            }
        }
        return byTime.values.sortedBy { it.timeMs }
    }

    /** Index of the last line starting at or before [positionMs]; -1 before the first line. */
    fun indexAt(lines: List<LyricLine>, positionMs: Long): Int {
        var lo = 0
        var hi = lines.size - 1
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (lines[mid].timeMs <= positionMs) { found = mid; lo = mid + 1 } else hi = mid - 1
        }
        return found
    }
}
