/*
 * Rewrites a file so that its MD5 starts with a chosen hex prefix, by appending a random 8-byte
 * suffix. adjust hashes the whole file once into an Md5 engine. For each attempt it copies that
 * engine, feeds the copy a fresh suffix and checks the hex digest. Only on a match does it write
 * the original bytes plus the suffix to the output. Md5 wraps a MessageDigest that can be cloned
 * mid-stream, so the file is never rehashed on each attempt.
 */
package com.zendelix.app.util

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

object Md5Adjuster {
    /**
     * The whole file is read into memory, so this cap bounds heap use.
     */
    private const val MAX_FILE_BYTES = 256L * 1024L * 1024L // 本地修改最大支持 256 MB

    fun adjust(
        source: File,
        output: File,
        prefix: String?,
        random: Boolean,
        maxAttempts: Int,
    ): Md5AdjustResult {
        require(source.length() <= MAX_FILE_BYTES) { "文件过大，本地修改最多支持 256MB" }
        val bytes = source.readBytes()
        val engine = Md5.of(bytes)
        // Hashed on a copy because digestHex finishes the engine it runs on, and engine must stay
        // open for every attempt.
        val oldMd5 = engine.copy().digestHex()
        // Keeps at most 8 lowercased hex digits, e.g. " AB-12z " becomes "ab12".
        val cleanPrefix = prefix.orEmpty().trim().lowercase().filter { it in '0'..'9' || it in 'a'..'f' }.take(MAX_PREFIX_LEN)
        val targetPrefix = when {
            // Random mode keeps only the cleaned prefix's length, e.g. "ab12" yields 4 random hex
            // digits; an empty prefix yields 4.
            random -> randomHex(cleanPrefix.length.takeIf { it > 0 } ?: DEFAULT_PREFIX_LEN)
            cleanPrefix.isNotEmpty() -> cleanPrefix
            else -> "0".repeat(DEFAULT_PREFIX_LEN)
        }
        val safeMaxAttempts = maxAttempts.coerceAtLeast(1)
        val generator = SecureRandom()
        val nonce = ByteArray(NONCE_BYTES)
        repeat(safeMaxAttempts) { index ->
            generator.nextBytes(nonce)
            val candidate = engine.copy()
            candidate.update(nonce)
            val newMd5 = candidate.digestHex()
            // Each extra prefix digit makes a hit about 16 times rarer.
            if (newMd5.startsWith(targetPrefix)) {
                output.parentFile?.mkdirs()
                FileOutputStream(output).use { out ->
                    out.write(bytes)
                    out.write(nonce)
                }
                // attempts counts from 1, so a hit on the first try reports 1.
                return Md5AdjustResult(
                    oldMd5 = oldMd5,
                    newMd5 = newMd5,
                    targetPrefix = targetPrefix,
                    attempts = index + 1,
                    appendedBytes = NONCE_BYTES,
                    outputFile = output,
                )
            }
        }
        // Reached only when no suffix matched within the attempt budget.
        error("在 $safeMaxAttempts 次尝试内未命中前缀 $targetPrefix，请缩短前缀位数后重试")
    }

    private fun randomHex(length: Int): String {
        val random = SecureRandom()
        val alphabet = "0123456789abcdef"
        return buildString(length) {
            repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) }
        }
    }

    private const val DEFAULT_PREFIX_LEN = 4
    private const val MAX_PREFIX_LEN = 8
    private const val NONCE_BYTES = 8
}

/** 修改结果：原/新 MD5、目标前缀、尝试次数、追加字节数与输出文件。 */
data class Md5AdjustResult(
    val oldMd5: String,
    val newMd5: String,
    val targetPrefix: String,
    val attempts: Int,
    val appendedBytes: Int,
    val outputFile: File,
)

/** MD5 engine whose running state can be copied, so many suffixes are tried on one hashed prefix. */
class Md5 private constructor(private val digest: MessageDigest) {
    /**
     * Clones the running digest state, so the copy can be finished without touching this engine.
     */
    fun copy(): Md5 = Md5(digest.clone() as MessageDigest)

    fun update(bytes: ByteArray) = digest.update(bytes)

    /** Finishes this engine and returns the lowercase hex digest. */
    fun digestHex(): String {
        val hash = digest.digest()
        // Two hex characters per byte, high nibble first, giving 32 characters for MD5's 16 bytes.
        val chars = CharArray(hash.size * 2)
        hash.forEachIndexed { i, b ->
            chars[i * 2] = HEX[(b.toInt() shr 4) and 0xF]
            chars[i * 2 + 1] = HEX[b.toInt() and 0xF]
        }
        return String(chars)
    }

    companion object {
        private const val HEX = "0123456789abcdef"

        fun of(bytes: ByteArray): Md5 = Md5(MessageDigest.getInstance("MD5").apply { update(bytes) })
    }
}
