/*
 * Encodes Bitmaps in memory into an endlessly looping animated GIF. The constructor fills the
 * fixed palette and writes the header, global colour table and loop extension at once. Each
 * addFrame call then appends one frame, and finish appends the trailer and returns the bytes, so
 * calls must go constructor, then addFrame any number of times, then finish. A frame is scaled to
 * the canvas if needed, mapped to palette indices by truncation, LZW-coded through BitWriter and
 * split into length-prefixed sub-blocks.
 */
package com.zendelix.app.tools.builtin

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * 轻量 GIF89a 编码器（无第三方库）。
 *
 * 使用**固定 6×6×6 色彩立方**调色板（每通道 6 级，步长 51）：每个像素直接映射到对应色阶，
 * 无需逐帧聚类量化。
 * - Global Color Table：2^(7+1)=256 色。
 * - 每帧：Graphic Control Extension（延时，不透明，处置方式 1）+ Image Descriptor。
 * - 像素用标准 GIF LZW 压缩，子块 ≤255 字节。
 */
class GifEncoder(
    private val width: Int,
    private val height: Int,
    /** 帧延时，单位 1/100 秒。 */
    private val delayCs: Int = 10,
) {
    private val out = ByteArrayOutputStream()
    /**
     * Only 216 slots are filled by init; indices 216 to 255 stay 0 and are written as black. For
     * example, white (level 5, 5, 5) maps to 5*36+5*6+5 = 215.
     */
    private val palette = IntArray(256) // RGB，索引 = r*36 + g*6 + b

    init {
        var i = 0
        for (r in 0 until 6) for (g in 0 until 6) for (b in 0 until 6) {
            // In Kotlin, infix shl binds looser than *, so each level is scaled first: level 3
            // gives 153 and level 5 gives 255.
            palette[i] = (r * 51 shl 16) or (g * 51 shl 8) or (b * 51) // 51=255/5
            i++
        }
        // This must run after the palette loop, because writeHeader copies the palette into the
        // global colour table.
        writeHeader()
    }

    private fun writeHeader() {
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(width)
        writeShort(height)
        out.write(0b1111_0111) // GCT 标志 + 色深位，2^(7+1)=256
        out.write(0)           // background color index
        out.write(0)           // pixel aspect ratio
        for (c in palette) {
            out.write((c shr 16) and 0xFF)
            out.write((c shr 8) and 0xFF)
            out.write(c and 0xFF)
        }
        // Netscape 循环扩展：永久循环
        out.write(0x21); out.write(0xFF); out.write(11)
        out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        // The data sub-block is 3 bytes long: sub-id 1, then a little-endian loop count of 0, then
        // the terminator.
        out.write(3); out.write(1); writeShort(0); out.write(0)
    }

    fun addFrame(bitmap: Bitmap) {
        // A mismatched frame is stretched to the canvas size with filtering, so its aspect ratio
        // is not kept.
        val bmp = if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
        val pixels = IntArray(width * height)
        bmp.getPixels(pixels, 0, width, 0, 0, width, height)
        // Alpha is ignored, so a transparent pixel takes the palette colour of its RGB bits.
        val indexed = ByteArray(pixels.size) { nearest(pixels[it]).toByte() }

        // Graphic Control Extension
        out.write(0x21); out.write(0xF9); out.write(4)
        out.write(0b0000_0100) // 不透明 + 处置方式 1（保留上一帧）
        writeShort(delayCs)
        out.write(0) // 透明色索引（未启用）
        out.write(0) // block terminator

        // Image Descriptor
        out.write(0x2C)
        writeShort(0); writeShort(0)
        writeShort(width); writeShort(height)
        out.write(0) // 无局部色表、非交错
        // The minimum code size is 8 because indices span 0 to 255; it must equal the minCodeSize
        // passed in writeImageData.
        out.write(8) // LZW 最小码长

        writeImageData(indexed)
        // Only the scaled copy made here is recycled; the caller's bitmap stays usable.
        if (bmp != bitmap) bmp.recycle()
    }

    /** 终止 GIF 并返回完整字节。 */
    fun finish(): ByteArray {
        out.write(0x3B)
        return out.toByteArray()
    }

    /** 6 级色阶索引（每通道 c/51 向下取整）。 */
    private fun nearest(argb: Int): Int {
        // Each channel is truncated, not rounded: 200/51 = 3 gives 153, 254/51 = 4 gives 204, and
        // only 255 reaches level 5.
        val r = ((argb shr 16) and 0xFF) / 51
        val g = ((argb shr 8) and 0xFF) / 51
        val b = (argb and 0xFF) / 51
        return r * 36 + g * 6 + b
    }

    /**
     * Writes little-endian, low byte first; bits above 16 are dropped.
     */
    private fun writeShort(v: Int) {
        out.write(v and 0xFF)
        out.write((v shr 8) and 0xFF)
    }

    // region GIF LZW
    private fun writeImageData(indexedPixels: ByteArray) {
        val lzw = ByteArrayOutputStream()
        val bits = BitWriter(lzw)
        lzwEncode(indexedPixels, bits, minCodeSize = 8)
        val data = lzw.toByteArray()
        var pos = 0
        while (pos < data.size) {
            // Sub-blocks hold at most 255 bytes. For example, 600 bytes of LZW data are written as
            // 255, 255 and 90.
            val len = minOf(255, data.size - pos)
            out.write(len)
            out.write(data, pos, len)
            pos += len
        }
        out.write(0) // 子块终止
    }

    private fun lzwEncode(indexedPixels: ByteArray, bits: BitWriter, minCodeSize: Int) {
        // With minCodeSize 8, clear is 256 and eoi is 257. New entries start at 258, and codes
        // begin 9 bits wide.
        val clear = 1 shl minCodeSize
        val eoi = clear + 1
        var codeSize = minCodeSize + 1
        var nextCode = eoi + 1
        // Keys are strings of chars that each hold one index 0 to 255. Single-char strings are
        // never stored, because their code is simply the char's value.
        var dict = HashMap<String, Int>()

        bits.write(clear, codeSize)

        var cur = ""
        for (b in indexedPixels) {
            val next = (b.toInt() and 0xFF).toChar()
            val candidate = cur + next
            // Any single pixel counts as known, so the current string keeps growing while its
            // extension is in the dictionary.
            if (candidate in dict || candidate.length == 1) {
                cur = candidate
            } else {
                // This emits the code for the longest known prefix before the new string is added.
                val code = if (cur.length == 1) cur[0].code else dict[cur]!!
                bits.write(code, codeSize)
                dict[candidate] = nextCode++
                if (nextCode == 4096) {
                    bits.write(clear, codeSize)
                    dict = HashMap()
                    codeSize = minCodeSize + 1
                    nextCode = eoi + 1
                } else if (nextCode > (1 shl codeSize) && codeSize < 12) {
                    // 解码端的码表比编码端晚一步，码长需在下一个码字之后再增加
                    codeSize++
                }
                // Matching restarts from the pixel that broke the match.
                cur = next.toString()
            }
        }
        // cur is empty here only when there were no pixels.
        if (cur.isNotEmpty()) {
            val code = if (cur.length == 1) cur[0].code else dict[cur]!!
            bits.write(code, codeSize)
        }
        // The last partial byte is padded with zero bits by flush.
        bits.write(eoi, codeSize)
        bits.flush()
    }

    /** LSB-first 比特流写出器（GIF 用）。 */
    private class BitWriter(private val target: ByteArrayOutputStream) {
        private var current = 0
        private var bits = 0

        fun write(code: Int, size: Int) {
            // Codes are packed LSB-first above any pending bits. For example, 9-bit 256 into an
            // empty writer emits 0x00 and leaves 1 bit pending. Fewer than 8 bits stay pending
            // between calls, so a 12-bit code always fits in an Int.
            current = current or (code shl bits)
            bits += size
            while (bits >= 8) {
                target.write(current and 0xFF)
                current = current ushr 8
                bits -= 8
            }
        }

        fun flush() {
            if (bits > 0) {
                target.write(current and 0xFF)
                current = 0
                bits = 0
            }
        }
    }
    // endregion
}
