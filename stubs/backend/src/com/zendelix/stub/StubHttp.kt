// Stand-in for the Zendelix app's backend, for local runs and tests only: request/response plumbing,
// JSON helpers and a multipart/form-data reader used by BackendStub.
package com.zendelix.stub

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.net.URLDecoder

/** One HTTP exchange: parsed request plus helpers to answer it once. */
internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query: Map<String, String> by lazy {
        runCatching {
            ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        }.getOrElse { throw Fail(400, "查询参数编码不正确") }
    }
    val body: ByteArray by lazy { ex.requestBody.readAllBytes() }
    private var sent = false

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun token(): String? = header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.ifEmpty { null }

    fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) }.getOrNull() as? JsonObject
        ?: throw Fail(400, "请求体必须是 JSON 对象")

    fun sendJson(status: Int, obj: JsonObject) = send(status, "application/json; charset=utf-8", obj.toString().toByteArray())

    fun send(status: Int, type: String, bytes: ByteArray, vararg headers: Pair<String, String>) {
        if (sent) return
        sent = true
        ex.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (method == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}

// ── JSON helpers (no @Serializable classes) ──

/** Builds an object in order, leaving out null values. */
internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

/** A copy with one more key; a null value leaves the object as it is. */
internal operator fun JsonObject.plus(p: Pair<String, Any?>): JsonObject =
    if (p.second == null || p.second == JsonNull) this else JsonObject(LinkedHashMap(this).apply { put(p.first, toJson(p.second)) })

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.int(key: String): Int = str(key)?.toIntOrNull() ?: 0
internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** A required non-blank string field, else 400. */
internal fun JsonObject.need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "缺少字段 $key")

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

// ── multipart/form-data ──

internal class Part(val name: String, val filename: String?, val bytes: ByteArray)

internal fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: throw Fail(400, "需要 multipart/form-data 请求")
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = body.indexOf(delimiter, 0).takeIf { it >= 0 } ?: throw Fail(400, "multipart 格式不正确")
    pos += delimiter.size
    while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val headerStart = pos + 2 // skip CRLF after the delimiter
        val headerEnd = body.indexOf("\r\n\r\n".toByteArray(), headerStart).takeIf { it >= 0 } ?: throw Fail(400, "multipart 格式不正确")
        val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8)
        val end = body.indexOf(next, headerEnd + 4).takeIf { it >= 0 } ?: throw Fail(400, "multipart 格式不正确")
        val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        val filename = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        parts += Part(name, filename, body.copyOfRange(headerEnd + 4, end))
        pos = end + next.size
    }
    return parts
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
