// Stand-in for the Zendelix app's backend, for local runs and tests only: the "parse" work. It fetches a
// shared page, reads its Open Graph / author meta tags and builds the parse data the app's ParseDataDto reads.
package com.zendelix.stub

import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

internal class PageFetcher {
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(5)).build()

    fun parse(url: String): JsonObject {
        val uri = runCatching { URI(url) }.getOrNull()
            ?.takeIf { it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrBlank() }
            ?: throw Fail(422, "链接格式不正确")
        val resp = try {
            client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: IOException) {
            throw Fail(422, "无法打开链接：${e.message ?: e.javaClass.simpleName}")
        }
        if (resp.statusCode() !in 200..299) throw Fail(422, "链接打不开（HTTP ${resp.statusCode()}）")
        val html = String(resp.body(), 0, minOf(resp.body().size, 2 shl 20), Charsets.UTF_8)
        val base = resp.uri()
        fun abs(v: String) = runCatching { base.resolve(v.trim()).toString() }.getOrDefault(v)

        val metas = readMeta(html)
        fun first(vararg keys: String) = keys.firstNotNullOfOrNull { k -> metas.firstOrNull { it.first == k && it.second.isNotBlank() }?.second }

        // Each og:video starts a video; the og:video:* tags after it describe that video.
        val videos = mutableListOf<MutableMap<String, String>>()
        for ((k, v) in metas) when {
            k == "og:video" || k == "og:video:url" -> videos += mutableMapOf("url" to abs(v))
            k.startsWith("og:video:") && videos.isNotEmpty() -> videos.last().putIfAbsent(k.removePrefix("og:video:"), v)
        }
        val uniqueVideos = videos.distinctBy { it["url"] }
        val images = metas.filter { it.first == "og:image" || it.first == "og:image:url" }.map { abs(it.second) }.distinct()
        if (uniqueVideos.isEmpty() && images.isEmpty()) throw Fail(422, "页面中没有找到可解析的视频或图片")

        val title = first("og:title", "twitter:title") ?: Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1)?.let(::unescape)?.trim()
        val author = first("author", "article:author")
        val cover = images.firstOrNull()
        val backups = uniqueVideos.map { v ->
            val u = v.getValue("url")
            val size = sizeOf(u)
            val width = v["width"]?.toIntOrNull()
            val height = v["height"]?.toIntOrNull()
            jsonOf(
                "label" to "原画", "quality" to listOfNotNull(width, height).minOrNull()?.let { "${it}p" }, "url" to u, "size" to size, "size_label" to size?.let(::sizeLabel),
                "width" to width, "height" to height,
                "format" to (v["type"]?.substringAfter('/') ?: u.substringBefore('?').substringAfterLast('.', "").ifEmpty { null }),
            )
        }
        val isVideo = backups.isNotEmpty()
        val audio = first("og:audio", "og:audio:url")?.let(::abs)
        return jsonOf(
            "title" to title, "desc" to first("og:description", "description", "twitter:description"), "author" to author,
            "cover" to cover, "platform" to (first("og:site_name") ?: base.host), "type" to if (isVideo) "video" else "image",
            "play_url" to backups.firstOrNull()?.str("url"), "video_backup" to backups,
            "images" to if (isVideo) emptyList() else images.map { jsonOf("url" to it, "cover" to it) },
            "live_photos" to emptyList<Any>(),
            "music" to audio?.let { jsonOf("title" to (first("og:audio:title") ?: title), "author" to (first("og:audio:artist") ?: author), "url" to it, "cover" to cover) },
            "duration" to (uniqueVideos.firstOrNull()?.get("duration") ?: first("video:duration"))?.toLongOrNull(),
            "size" to backups.firstOrNull()?.get("size"),
        )
    }

    /** Content-Length from a HEAD request, or null when the file can't be reached. */
    private fun sizeOf(url: String): Long? = runCatching {
        val r = client.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(5)).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.discarding())
        if (r.statusCode() in 200..299) r.headers().firstValueAsLong("Content-Length").orElse(-1).takeIf { it >= 0 } else null
    }.getOrNull()

    companion object {
        const val PROVIDER = "og-meta"

        /** (property or name, lower-cased) to content, in page order. */
        fun readMeta(html: String): List<Pair<String, String>> =
            Regex("(?i)<meta\\b[^>]*>").findAll(html).mapNotNull { tag ->
                val attrs = Regex("([a-zA-Z_:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").findAll(tag.value)
                    .associate { m -> m.groupValues[1].lowercase() to unescape(m.groupValues.drop(2).firstOrNull { it.isNotEmpty() } ?: "") }
                val key = attrs["property"] ?: attrs["name"] ?: attrs["itemprop"]
                val content = attrs["content"]
                if (key != null && content != null) key.lowercase() to content else null
            }.toList()

        fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&#x27;", "'").replace("&amp;", "&")

        fun sizeLabel(bytes: Long): String = when {
            bytes >= 1 shl 20 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0)
            bytes >= 1 shl 10 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
