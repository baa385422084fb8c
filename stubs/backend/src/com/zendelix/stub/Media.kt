// Stand-in for the Zendelix app's backend, for local runs and tests only: tiny media generated in code
// (PNG, MP4-typed bytes, silent MP3 frames, an update package) and the sample HTML pages it serves.
package com.zendelix.stub

import kotlinx.serialization.json.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

internal object Media {
    private val apks = ConcurrentHashMap<String, ByteArray>()

    /** A 96×96 vertical gradient whose hue comes from [seed]. */
    fun png(seed: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val hue = (seed.hashCode() and 0xffff) / 65535f
        for (y in 0 until 96) for (x in 0 until 96) img.setRGB(x, y, Color.HSBtoRGB(hue, 0.55f, 0.45f + 0.5f * y / 96))
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** ISO-BMFF-shaped bytes (ftyp + mdat of seeded noise); enough for download/transfer tests, not playable. */
    fun mp4(seed: String): ByteArray = ByteArrayOutputStream().apply {
        fun box(type: String, payload: ByteArray) {
            val n = payload.size + 8
            write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            write(type.toByteArray()); write(payload)
        }
        box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2mp41".toByteArray())
        box("mdat", Random(seed.hashCode()).nextBytes(4096))
    }.toByteArray()

    /** About one second of silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono: 104-byte frames). */
    fun mp3(id: String): ByteArray = ByteArrayOutputStream().apply {
        write("ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, 0)) // empty ID3v2.3 tag
        repeat(38) { write(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x10, 0xC4.toByte())); write(ByteArray(100)) }
        write("TAG".toByteArray() + id.toByteArray().copyOf(30) + ByteArray(95)) // ID3v1 tag carrying the id
    }.toByteArray()

    /** A small zip named like an APK for [release]; generated once so its size and SHA-256 stay stable. */
    fun apk(release: JsonObject): ByteArray = apks.getOrPut("${release.str("file")}#${release.int("version_code")}") {
        ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("stand-in.txt").apply { time = 315_532_800_000L })
                zip.write("Zendelix stand-in update ${release.str("version_name")} (${release.int("version_code")})\n${release.str("release_notes")}\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
    }

    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun page(title: String, metas: List<Pair<String, String>>, body: String) = buildString {
        append("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title>\n")
        metas.forEach { (k, v) ->
            val attr = if (k.startsWith("og:")) "property" else "name"
            append("<meta $attr=\"$k\" content=\"${esc(v)}\">\n")
        }
        append("</head><body>\n").append(body).append("\n</body></html>\n")
    }

    /** A sample share page: Open Graph tags for its image(s), video and song, plus an author meta tag. */
    fun sharePage(p: JsonObject, songs: List<JsonObject>, origin: String): String {
        val title = p.str("title").orEmpty()
        val m = mutableListOf("og:type" to if (p.str("video") != null) "video.other" else "article")
        listOf("title", "description", "site_name").forEach { k -> p.str(k)?.let { m += "og:$k" to it } }
        (listOfNotNull(p.str("image")) + p.strings("images")).forEach { m += "og:image" to it }
        p.str("video")?.let { video ->
            m += "og:video" to video
            m += "og:video:type" to "video/mp4"
            listOf("width", "height", "duration").forEach { k -> p.str(k)?.let { m += "og:video:$k" to it } }
        }
        songs.firstOrNull { it.str("id") == p.str("song") }?.let { s ->
            m += listOf("og:audio" to "$origin/audio/${s.str("id")}.mp3", "og:audio:title" to s.str("title").orEmpty(), "og:audio:artist" to s.str("author").orEmpty())
        }
        p.str("author")?.let { m += "author" to it }
        return page(title, m, "<h1>${esc(title)}</h1>\n<p>${esc(p.str("description").orEmpty())}</p>\n<p>@${esc(p.str("author").orEmpty())}</p>")
    }

    /** The page a song link points at; music/parse finds these links in shared text. */
    fun songPage(s: JsonObject, origin: String): String {
        val audio = "$origin/audio/${s.str("id")}.mp3"
        val m = listOf("og:type" to "music.song", "og:title" to s.str("title").orEmpty(), "og:audio" to audio,
            "og:image" to "$origin/media/song-${s.str("id")}.png", "author" to s.str("author").orEmpty())
        return page(s.str("title").orEmpty(), m, "<h1>${esc(s.str("title").orEmpty())}</h1>\n<p>${esc(s.str("author").orEmpty())}</p>\n<audio controls src=\"$audio\"></audio>")
    }

    /** The share_url page of an uploaded file. */
    fun filePage(f: UploadedFile): String =
        page(f.name, listOf("og:title" to f.name), "<h1>${esc(f.name)}</h1>\n<p>${f.bytes.size} bytes</p>\n<a href=\"${esc(f.url)}\">下载</a>")
}
