package com.zendelix.app.download

import java.io.File

/**
 * Writes ID3v2.3 标题(TIT2) + 封面(APIC) 到 MP3 文件。
 *
 *  - 已存在的 ID3v2 tag 会先剥掉,再在文件头写入新 tag。
 *  - 中文用 UTF-16 `0x01` 编码。
 *  - 只写这两帧。
 */
object Id3CoverWriter {

    /**
     * 给 [file] 写入 [title] 标题和 [cover] 封面。
     * [coverMime] 仅影响 APIC 字段声明,数据本身原样写入 —— 调用方保证 [cover] 和声明 MIME 一致。
     * 空文件,或 [cover] 为 null 且 [title] 为空白时不动文件。返回是否实际写了 tag;写入失败返回 false。
     */
    fun writeMp3(
        file: File,
        title: String?,
        cover: ByteArray?,
        coverMime: String = "image/jpeg",
    ): Boolean {
        // An empty file is left alone before any bytes are read, so no tag is ever written onto a
        // zero-length file.
        if (file.length() <= 0L) return false
        if (cover == null && title.isNullOrBlank()) return false

        // Any exception from reading, building or writing turns into false instead of propagating
        // to the caller.
        return runCatching {
            val original = file.readBytes()
            // Stripping first keeps the file to a single leading tag when it is rewritten more
            // than once.
            val stripped = stripExistingId3v2(original)
            val tag = buildTag(title, cover, coverMime)
            val out = ByteArray(tag.size + stripped.size).also {
                tag.copyInto(it, destinationOffset = 0)
                stripped.copyInto(it, destinationOffset = tag.size)
            }
            file.writeBytes(out)
            true
        }.getOrDefault(false)
    }

    /**
     * 如果文件起始是 ID3v2 tag("ID3" 标记),剥掉它。
     * 10 字节头,后面是 syncsafe 编码的总长度;接着是帧数据;随后音频正文。
     */
    private fun stripExistingId3v2(bytes: ByteArray): ByteArray {
        if (bytes.size < 10) return bytes
        if (bytes[0] != 'I'.code.toByte() || bytes[1] != 'D'.code.toByte() || bytes[2] != '3'.code.toByte()) {
            return bytes
        }
        // The syncsafe size counts only the bytes after the 10-byte header. For example, bytes 00
        // 00 02 01 give 2*128+1 = 257, so 267 bytes are dropped.
        val tagSize = syncsafe(bytes, offset = 6) + 10
        // A size that reaches or passes the end of the file leaves the bytes as they are, rather
        // than returning nothing.
        return if (tagSize in 1 until bytes.size) {
            bytes.copyOfRange(tagSize, bytes.size)
        } else {
            bytes
        }
    }

    /**
     * Each byte carries 7 bits and its high bit is ignored, so the largest value is 2^28-1.
     */
    private fun syncsafe(b: ByteArray, offset: Int): Int =
        ((b[offset].toInt() and 0x7F) shl 21) or
            ((b[offset + 1].toInt() and 0x7F) shl 14) or
            ((b[offset + 2].toInt() and 0x7F) shl 7) or
            (b[offset + 3].toInt() and 0x7F)

    private fun buildTag(title: String?, cover: ByteArray?, coverMime: String): ByteArray {
        val frames = mutableListOf<ByteArray>()
        // A non-null but empty cover adds no frame. With a blank title as well, only the 10-byte
        // header with size 0 is written.
        if (!title.isNullOrBlank()) {
            frames += textFrame("TIT2", title)
        }
        if (cover != null && cover.isNotEmpty()) {
            frames += apicFrame(cover, coverMime)
        }
        val payloadSize = frames.sumOf { it.size }
        val out = ByteArray(10 + payloadSize)
        // 头: "ID3" + 版本(0x03, 0x00) + flags(0) + size(syncsafe 4 字节)
        out[0] = 'I'.code.toByte()
        out[1] = 'D'.code.toByte()
        out[2] = '3'.code.toByte()
        out[3] = 0x03
        out[4] = 0x00
        out[5] = 0x00
        // This mirrors syncsafe(): 7 bits per byte, most significant first. Any bits of
        // payloadSize at 2^28 and above are lost.
        out[6] = ((payloadSize shr 21) and 0x7F).toByte()
        out[7] = ((payloadSize shr 14) and 0x7F).toByte()
        out[8] = ((payloadSize shr 7) and 0x7F).toByte()
        out[9] = (payloadSize and 0x7F).toByte()
        var p = 10
        for (f in frames) {
            f.copyInto(out, destinationOffset = p)
            p += f.size
        }
        return out
    }

    /** 文本帧: "01" 编码(UTF-16 带 BOM) + 字符串正文。 */
    private fun textFrame(id: String, value: String): ByteArray {
        val payload = utf16(value)
        val data = ByteArray(1 + payload.size)
        // The value is written without a trailing null.
        data[0] = 1 // UTF-16 with BOM
        payload.copyInto(data, destinationOffset = 1)
        return frame(id, data)
    }

    /**
     * APIC 帧: 编码(1) + MIME(latin-1, null 结尾) + 图片类型(1, 3 = 封面) +
     * 描述(UTF-16 with BOM, null 结尾) + 图片字节。
     */
    private fun apicFrame(cover: ByteArray, mime: String): ByteArray {
        val mimeBytes = mime.toByteArray(Charsets.ISO_8859_1)
        val desc = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0, 0) // 空描述: BOM + 2 字节 null 结尾
        // Layout is encoding + mime + null + type + 4 description bytes + image. With
        // "image/jpeg", that is 17 bytes plus the cover size.
        val data = ByteArray(1 + mimeBytes.size + 1 + 1 + desc.size + cover.size)
        data[0] = 1 // 描述编码 UTF-16
        mimeBytes.copyInto(data, destinationOffset = 1)
        data[1 + mimeBytes.size] = 0 // mime 末尾 null
        data[2 + mimeBytes.size] = 3 // 图片类型 3 = 封面(正面)
        desc.copyInto(data, destinationOffset = 3 + mimeBytes.size)
        cover.copyInto(data, destinationOffset = 3 + mimeBytes.size + desc.size)
        return frame("APIC", data)
    }

    /** 帧头 10 字节: ID(4) + sizes(4 双字) + flags(2) + 数据。 */
    private fun frame(id: String, data: ByteArray): ByteArray {
        val out = ByteArray(10 + data.size)
        val idBytes = id.toByteArray(Charsets.ISO_8859_1)
        // Exactly four bytes are copied, so an id shorter than 4 characters throws.
        idBytes.copyInto(out, destinationOffset = 0, startIndex = 0, endIndex = 4)
        // v2.3 frame 大小用普通 32 位大端(不是 syncsafe)。
        val size = data.size
        // Big-endian, so a size of 300 is written as 00 00 01 2C.
        out[4] = ((size shr 24) and 0xFF).toByte()
        out[5] = ((size shr 16) and 0xFF).toByte()
        out[6] = ((size shr 8) and 0xFF).toByte()
        out[7] = (size and 0xFF).toByte()
        out[8] = 0; out[9] = 0 // flags
        data.copyInto(out, destinationOffset = 10)
        return out
    }

    /** UTF-16LE with BOM。 */
    private fun utf16(value: String): ByteArray {
        // UTF_16LE emits no BOM, so FF FE is prepended by hand. For example, "A" becomes FF FE 41
        // 00.
        val body = value.toByteArray(Charsets.UTF_16LE)
        val out = ByteArray(body.size + 2)
        out[0] = 0xFF.toByte()
        out[1] = 0xFE.toByte()
        body.copyInto(out, destinationOffset = 2)
        return out
    }
}
