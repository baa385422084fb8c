// Stand-in for the Zendelix app's backend, for local runs and tests only: a small in-memory HTTP server
// written from the app's callers (ApiService, DTOs, repositories). It answers only the endpoints the app
// calls and does the work itself (users, tokens, parse records, uploads, short links, ...); fixed content
// (config, tools, releases, songs, sample share pages) comes from stubs/backend/data.json.
package com.zendelix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A file kept by transfer/upload. */
data class UploadedFile(val id: String, val name: String, val bytes: ByteArray, val url: String, val shortUrl: String)

/** An error answer: status plus {"message": ...}. */
internal class Fail(val status: Int, override val message: String) : Exception(message)

class BackendStub private constructor(private val server: HttpServer, private val pool: ExecutorService, dataFile: File) {
    val origin: String = "http://127.0.0.1:${server.address.port}"
    val baseUrl: String = "$origin/api/v1/"

    /** When true every /api/v1 call answers 503 {"message"}; media and pages keep working. */
    @Volatile var failAll: Boolean = false

    /** When false, update/check offers no release (no update prompt on start); the data file's releases otherwise. */
    @Volatile var offerUpdates: Boolean = true

    private val data: JsonObject = Json.parseToJsonElement(dataFile.readText().replace("{origin}", origin)).jsonObject
    private val config = data.obj("config")
    private val songs = data.obj("music").list("songs")
    private val releases = data.list("releases")
    private val fetcher = PageFetcher()
    private val random = SecureRandom()
    private val lock = Any()

    private class User(val id: Int, val email: String, var username: String, var nickname: String?, var avatar: String?, var salt: String, var hash: String)
    private class Record(val id: Int, val userId: Int, val url: String, val createdAt: String, var data: JsonObject, var count: Int, var lastParsedAt: String, var seq: Long)
    private class Upload(val file: UploadedFile, val expiresAt: Long)

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val records = mutableListOf<Record>()
    private val uploadList = mutableListOf<Upload>()
    private val shortCodes = mutableMapOf<String, String>()
    private val opens = mutableMapOf<String, Int>()
    private val feedbackList = mutableListOf<JsonObject>()
    private val events = mutableListOf<JsonObject>()
    private val deviceMap = mutableMapOf<String, JsonObject>()
    private val resetRequests = mutableListOf<String>()
    private var nextUserId = 1
    private var nextRecordId = 1
    private var seq = 0L

    // Read-only snapshots for tests.
    val feedback: List<JsonObject> get() = synchronized(lock) { feedbackList.toList() }
    val telemetryEvents: List<JsonObject> get() = synchronized(lock) { events.toList() }
    val devices: Map<String, JsonObject> get() = synchronized(lock) { deviceMap.toMap() }
    val toolOpens: Map<String, Int> get() = synchronized(lock) { opens.toMap() }
    val uploads: List<UploadedFile> get() = synchronized(lock) { uploadList.map { it.file } }
    val shortLinks: Map<String, String> get() = synchronized(lock) { shortCodes.toMap() }
    val registeredUsers: List<JsonObject> get() = synchronized(lock) { users.map(::userJson) }
    val parseRecords: List<JsonObject> get() = synchronized(lock) { records.map { recordJson(it) + ("user_id" to it.userId) } }
    val passwordResetRequests: List<String> get() = synchronized(lock) { resetRequests.toList() }

    /** Sample share page URLs, one per data.json share_pages entry, keyed by id. */
    val sharePages: Map<String, String> get() = data.list("share_pages").associate { it.str("id")!! to "$origin/share/${it.str("id")}" }
    /** Song links music/parse understands, keyed by song id. */
    val songLinks: Map<String, String> get() = songs.associate { it.str("id")!! to "$origin/song/${it.str("id")}" }
    /** A media URL that always answers 404. */
    val missingMediaUrl: String get() = "$origin/media/missing.mp4"

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val call = Call(ex)
        try {
            val path = call.path
            when {
                path.startsWith("/api/v1/") -> {
                    if (failAll) throw Fail(503, "服务暂不可用（stand-in failAll）")
                    call.sendJson(200, api(call, path.removePrefix("/api/v1/").trim('/')))
                }
                else -> media(call, path)
            }
        } catch (f: Fail) {
            call.sendJson(f.status, jsonOf("message" to f.message))
        } catch (e: Exception) {
            call.sendJson(500, jsonOf("message" to "stand-in error: ${e.message ?: e.javaClass.simpleName}"))
        } finally {
            ex.close()
        }
    }

    // ───────────────────────── API ─────────────────────────

    private fun api(c: Call, route: String): JsonObject {
        val seg = route.split('/')
        val m = c.method
        return when {
            m == "POST" && route == "auth/register" -> register(c.json())
            m == "POST" && route == "auth/login" -> login(c.json())
            m == "POST" && route == "auth/forgot-password" -> forgotPassword(c.json())
            m == "GET" && route == "auth/me" -> jsonOf("user" to userJson(authUser(c)))
            m == "POST" && route == "auth/logout" -> { authUser(c); synchronized(lock) { tokens.remove(c.token()) }; ok() }
            m == "PUT" && route == "auth/profile" -> updateProfile(authUser(c), c.json())
            m == "POST" && route == "auth/password" -> changePassword(authUser(c), c.json())
            m == "GET" && route == "config" -> jsonOf("ok" to true, "config" to config)
            m == "GET" && route == "sentence" -> sentence()
            m == "GET" && route == "tools" -> data.obj("tools")
            m == "POST" && seg.size == 3 && seg[0] == "tools" && seg[2] == "open" -> toolOpen(seg[1])
            m == "POST" && route == "parse" -> parse(authUser(c), c.json())
            m == "GET" && route == "parse/records" -> listRecords(authUser(c), c.query)
            m == "DELETE" && seg.size == 3 && seg[0] == "parse" && seg[1] == "records" -> deleteRecord(authUser(c), seg[2])
            m == "POST" && route == "feedback" -> feedback(c)
            m == "POST" && route == "transfer/upload" -> upload(c)
            m == "POST" && route == "transfer/shorten" -> shorten(c.json())
            m == "GET" && route == "announcements" -> jsonOf("ok" to true, "announcements" to data.list("announcements"))
            m == "GET" && route == "update/check" -> updateCheck(c.query)
            m == "POST" && route == "telemetry/device" -> registerDevice(c.json())
            m == "POST" && route == "telemetry/events" -> telemetry(c.json())
            m == "GET" && route == "music/sources" -> musicSources()
            m == "GET" && route == "music/search" -> musicSearch(c.query)
            m == "POST" && route == "music/parse" -> musicParse(c.json())
            m == "POST" && route == "music/resolve" -> musicResolve(c.json())
            else -> throw Fail(404, "没有这个接口：$m /api/v1/$route")
        }
    }

    private fun ok(vararg extra: Pair<String, Any?>) = jsonOf("ok" to true, *extra)

    // ── auth ──
    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).hex()

    private fun newToken(userId: Int): String = randomHex(24).also { tokens[it] = userId }

    private fun userJson(u: User) = jsonOf(
        "id" to u.id, "name" to (u.nickname ?: u.username), "username" to u.username,
        "email" to u.email, "nickname" to u.nickname, "avatar" to u.avatar,
    )

    private fun authUser(c: Call): User {
        val token = c.token() ?: throw Fail(401, "请先登录")
        return synchronized(lock) { tokens[token]?.let { id -> users.first { it.id == id } } } ?: throw Fail(401, "登录已失效，请重新登录")
    }

    private fun register(body: JsonObject): JsonObject {
        val email = body.need("email").trim().lowercase()
        val password = body.need("password")
        val username = body.need("username").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(422, "邮箱格式不正确")
        if (password.length < 6) throw Fail(422, "密码至少 6 位")
        return synchronized(lock) {
            if (users.any { it.email == email }) throw Fail(409, "该邮箱已注册")
            val salt = randomHex(16)
            val user = User(nextUserId++, email, username, body.str("nickname")?.ifBlank { null }, null, salt, hash(salt, password))
            users += user
            jsonOf("token" to newToken(user.id), "user" to userJson(user))
        }
    }

    private fun login(body: JsonObject): JsonObject {
        val email = body.need("email").trim().lowercase()
        val password = body.need("password")
        return synchronized(lock) {
            val user = users.firstOrNull { it.email == email && it.hash == hash(it.salt, password) } ?: throw Fail(401, "邮箱或密码错误")
            jsonOf("token" to newToken(user.id), "user" to userJson(user))
        }
    }

    private fun forgotPassword(body: JsonObject): JsonObject {
        val email = body.need("email").trim().lowercase()
        synchronized(lock) {
            if (users.none { it.email == email }) throw Fail(404, "该邮箱未注册")
            resetRequests += email
        }
        return ok("message" to "重置密码邮件已发送至 $email")
    }

    private fun updateProfile(user: User, body: JsonObject): JsonObject {
        val username = body.need("username").trim()
        synchronized(lock) {
            user.username = username
            // Absent or null keeps the stored value; an empty string clears it.
            body.str("nickname")?.let { user.nickname = it.ifBlank { null } }
            body.str("avatar")?.let { user.avatar = it.ifBlank { null } }
            return jsonOf("user" to userJson(user))
        }
    }

    private fun changePassword(user: User, body: JsonObject): JsonObject {
        val current = body.need("current_password")
        val password = body.need("password")
        synchronized(lock) {
            if (user.hash != hash(user.salt, current)) throw Fail(422, "当前密码不正确")
            if (password.length < 6) throw Fail(422, "新密码至少 6 位")
            user.salt = randomHex(16)
            user.hash = hash(user.salt, password)
        }
        return ok()
    }

    // ── config / tools / feedback ──
    private fun sentence(): JsonObject {
        val lines = config.obj("home").strings("sentences")
        if (lines.isEmpty()) throw Fail(404, "暂无句子")
        return ok("text" to lines[random.nextInt(lines.size)], "source" to (config.str("app_name") ?: "stand-in"))
    }

    private fun toolOpen(toolId: String): JsonObject {
        if (data.obj("tools").list("tools").none { it.str("id") == toolId }) throw Fail(404, "未知工具：$toolId")
        synchronized(lock) { opens.merge(toolId, 1, Int::plus) }
        return ok()
    }

    private fun feedback(c: Call): JsonObject {
        val body = c.json()
        body.need("type"); body.need("content")
        val userId = c.token()?.let { synchronized(lock) { tokens[it] } }
        synchronized(lock) { feedbackList += body + ("user_id" to userId) + ("received_at" to now()) }
        return ok()
    }

    // ── parse ──
    private fun parse(user: User, body: JsonObject): JsonObject {
        // The app may send a whole share text; the first http(s) link in it is parsed.
        val url = Regex("https?://[^\\s\"'<>\\u0080-\\uffff]+").find(body.need("url"))?.value ?: throw Fail(422, "没有找到可解析的链接")
        val parsed = fetcher.parse(url)
        synchronized(lock) {
            val rec = records.firstOrNull { it.userId == user.id && it.url == url }
                ?: Record(nextRecordId++, user.id, url, now(), parsed, 0, now(), 0).also { records += it }
            rec.data = parsed; rec.count++; rec.lastParsedAt = now(); rec.seq = ++seq
            return ok("provider" to PageFetcher.PROVIDER, "record_id" to rec.id, "data" to parsed)
        }
    }

    private fun recordJson(r: Record) = jsonOf(
        "id" to r.id, "platform" to r.data["platform"], "source" to r.url, "cover" to r.data["cover"],
        "title" to r.data["title"], "author" to r.data["author"], "video_url" to r.data["play_url"],
        "duration" to r.data["duration"], "size" to r.data["size"], "parse_count" to r.count,
        "last_parsed_at" to r.lastParsedAt, "created_at" to r.createdAt,
    )

    private fun listRecords(user: User, q: Map<String, String>): JsonObject {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (q["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val mine = synchronized(lock) { records.filter { it.userId == user.id }.sortedByDescending { it.seq }.map(::recordJson) }
        val items = mine.drop((page - 1) * perPage).take(perPage)
        val more = page.toLong() * perPage < mine.size
        return jsonOf("items" to items, "has_more" to more, "hasMore" to more, "page" to page, "per_page" to perPage, "total" to mine.size)
    }

    private fun deleteRecord(user: User, idText: String): JsonObject {
        val id = idText.toIntOrNull() ?: throw Fail(400, "记录 id 不正确")
        synchronized(lock) { if (!records.removeIf { it.id == id && it.userId == user.id }) throw Fail(404, "记录不存在") }
        return ok()
    }

    // ── transfer ──
    private fun shortCode(url: String): String = synchronized(lock) {
        shortCodes.entries.firstOrNull { it.value == url }?.key
            ?: generateSequence { randomCode() }.first { it !in shortCodes }.also { shortCodes[it] = url }
    }

    private fun randomCode() = (1..6).map { "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(56)] }.joinToString("")

    private fun upload(c: Call): JsonObject {
        val storage = config.obj("storage")
        if (storage.bool("enabled") == false) throw Fail(403, "文件中转未开启")
        val part = parseMultipart(c.header("Content-Type") ?: "", c.body).firstOrNull { it.name == "file" }
            ?: throw Fail(400, "缺少文件字段 file")
        if (part.bytes.isEmpty()) throw Fail(400, "文件为空")
        val maxMb = storage.str("upload_max_mb")?.toIntOrNull() ?: 2048
        if (part.bytes.size > maxMb * 1024L * 1024L) throw Fail(413, "文件超过 $maxMb MB")
        val name = (part.filename ?: "file").substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        val id = randomHex(8)
        val url = "$origin/files/$id/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}"
        val short = "$origin/s/${shortCode(url)}"
        val file = UploadedFile(id, name, part.bytes, url, short)
        synchronized(lock) { uploadList += Upload(file, System.currentTimeMillis() + EXPIRES_IN * 1000) }
        return ok("data" to jsonOf(
            "driver" to "memory", "path" to "uploads/$id/$name", "name" to name, "size" to part.bytes.size,
            "url" to url, "short_url" to short, "share_url" to "$origin/files/$id", "qrcode_enabled" to true, "expires_in" to EXPIRES_IN,
        ))
    }

    private fun shorten(body: JsonObject): JsonObject {
        val url = body.need("url").trim()
        val u = runCatching { URI(url) }.getOrNull()
        if (u?.scheme?.lowercase() !in setOf("http", "https") || u?.host.isNullOrBlank()) throw Fail(422, "请输入有效的 http(s) 链接")
        return ok("data" to jsonOf("short_url" to "$origin/s/${shortCode(url)}", "qrcode_enabled" to true))
    }

    // ── update ──
    private fun updateCheck(q: Map<String, String>): JsonObject {
        val platform = q["platform"] ?: throw Fail(400, "缺少 platform")
        val channel = q["channel"] ?: throw Fail(400, "缺少 channel")
        val code = q["version_code"]?.toIntOrNull() ?: throw Fail(400, "version_code 不正确")
        val newer = releases.filter { offerUpdates && it.str("platform") == platform && it.str("channel") == channel && it.int("version_code") > code }
        val r = newer.maxByOrNull { it.int("version_code") } ?: return jsonOf("ok" to true, "app" to JsonNull, "server_time" to now())
        val apk = Media.apk(r)
        return jsonOf("ok" to true, "server_time" to now(), "app" to jsonOf(
            "version_name" to r.str("version_name"), "version_code" to r.int("version_code"), "channel" to channel,
            "platform" to platform, "release_notes" to r.str("release_notes"), "file_size" to apk.size,
            "file_sha256" to MessageDigest.getInstance("SHA-256").digest(apk).hex(),
            "download_url" to "$origin/download/${r.str("file")}",
            // A skipped forced release forces this update too.
            "force" to newer.any { it.bool("force") == true },
        ))
    }

    // ── telemetry ──
    private fun registerDevice(body: JsonObject): JsonObject {
        val uuid = body.need("device_uuid")
        synchronized(lock) { deviceMap[uuid] = body + ("registered_at" to now()) }
        return ok()
    }

    private fun telemetry(body: JsonObject): JsonObject {
        val list = (body["events"] as? JsonArray ?: throw Fail(400, "缺少 events")).map {
            val e = it as? JsonObject ?: throw Fail(400, "事件格式不正确")
            e.need("name")
            e + ("device_uuid" to body["device_uuid"]) + ("app_version" to body["app_version"]) + ("received_at" to now())
        }
        synchronized(lock) { events += list }
        return ok("accepted" to list.size)
    }

    // ── music ──
    private fun songJson(s: JsonObject) = jsonOf(
        "id" to s.str("id"), "source" to s.str("source"), "title" to s.str("title"), "author" to s.str("author"),
        "cover" to "$origin/media/song-${s.str("id")}.png", "duration" to s.int("duration"), "url" to "$origin/audio/${s.str("id")}.mp3",
    )

    private fun musicSources(): JsonObject {
        val music = data.obj("music")
        return ok("enabled" to (music.bool("enabled") ?: true), "items" to music.list("sources"))
    }

    private fun musicSearch(q: Map<String, String>): JsonObject {
        val kw = q["kw"]?.trim().orEmpty().ifEmpty { throw Fail(400, "请输入搜索关键词") }
        val source = q["source"]?.ifBlank { null }
        if (source != null && data.obj("music").list("sources").none { it.str("source") == source }) throw Fail(400, "未知音源：$source")
        val limit = (q["limit"]?.toIntOrNull() ?: 15).coerceIn(1, 50)
        val hits = songs.filter { s ->
            (source == null || s.str("source") == source) &&
                listOf("title", "author").any { s.str(it).orEmpty().contains(kw, ignoreCase = true) }
        }.take(limit).map(::songJson)
        return if (hits.isEmpty()) ok("items" to hits, "message" to "没有找到相关歌曲") else ok("items" to hits)
    }

    private fun musicParse(body: JsonObject): JsonObject {
        val text = body.need("text")
        val id = Regex("https?://[^\\s/]+/song/([A-Za-z0-9_-]+)").findAll(text).map { it.groupValues[1] }
            .firstOrNull { id -> songs.any { it.str("id") == id } } ?: throw Fail(422, "没有识别到可解析的歌曲链接")
        return ok("item" to songJson(songs.first { it.str("id") == id }))
    }

    private fun musicResolve(body: JsonObject): JsonObject {
        val id = body.need("id")
        val source = body.str("source")?.ifBlank { null }
        val song = songs.firstOrNull { it.str("id") == id && (source == null || it.str("source") == source) } ?: throw Fail(404, "歌曲不存在")
        return ok("url" to "$origin/audio/$id.mp3", "lyric" to song.str("lyric"), "quality" to (body.str("quality") ?: "standard"))
    }

    // ───────────────────── pages and media ─────────────────────

    private fun media(c: Call, path: String) {
        if (c.method != "GET" && c.method != "HEAD") throw Fail(405, "只支持 GET")
        val seg = path.trim('/').split('/')
        val tail = seg.drop(1).joinToString("/")
        when (seg[0]) {
            "share" -> {
                val page = data.list("share_pages").firstOrNull { it.str("id") == tail } ?: throw Fail(404, "页面不存在")
                c.send(200, "text/html; charset=utf-8", Media.sharePage(page, songs, origin).toByteArray())
            }
            "song" -> {
                val song = songs.firstOrNull { it.str("id") == tail } ?: throw Fail(404, "歌曲不存在")
                c.send(200, "text/html; charset=utf-8", Media.songPage(song, origin).toByteArray())
            }
            "media" -> when {
                tail.startsWith("missing") || tail.contains('/') -> throw Fail(404, "文件不存在")
                tail.endsWith(".png") -> c.send(200, "image/png", Media.png(tail))
                tail.endsWith(".mp4") -> c.send(200, "video/mp4", Media.mp4(tail))
                else -> throw Fail(404, "文件不存在")
            }
            "audio" -> {
                val id = tail.removeSuffix(".mp3")
                if (!tail.endsWith(".mp3") || songs.none { it.str("id") == id }) throw Fail(404, "音频不存在")
                c.send(200, "audio/mpeg", Media.mp3(id))
            }
            "download" -> {
                val r = releases.firstOrNull { it.str("file") == tail } ?: throw Fail(404, "安装包不存在")
                c.send(200, "application/vnd.android.package-archive", Media.apk(r), "Content-Disposition" to "attachment; filename=\"$tail\"")
            }
            "files" -> {
                val up = synchronized(lock) { uploadList.firstOrNull { it.file.id == seg.getOrNull(1) } } ?: throw Fail(404, "文件不存在")
                if (System.currentTimeMillis() > up.expiresAt) throw Fail(410, "文件已过期")
                if (seg.size == 2) c.send(200, "text/html; charset=utf-8", Media.filePage(up.file).toByteArray())
                else c.send(200, "application/octet-stream", up.file.bytes, "Content-Disposition" to "attachment; filename*=UTF-8''${URLEncoder.encode(up.file.name, "UTF-8").replace("+", "%20")}")
            }
            "s" -> {
                val target = synchronized(lock) { shortCodes[tail] } ?: throw Fail(404, "短链不存在")
                c.send(302, "text/plain", ByteArray(0), "Location" to target)
            }
            else -> throw Fail(404, "Not found")
        }
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).hex()

    companion object {
        private const val EXPIRES_IN = 86_400L

        fun defaultDataFile(): File =
            System.getProperty("zendelix.stub.data")?.let(::File) ?: File(System.getProperty("user.dir"), "stubs/backend/data.json")

        fun start(port: Int = 0, dataFile: File = defaultDataFile()): BackendStub {
            require(dataFile.isFile) { "stand-in data file not found: ${dataFile.absolutePath}" }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            // Several threads: parse fetches pages served by this same server.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            server.executor = pool
            val stub = BackendStub(server, pool, dataFile)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.getOrNull(0)?.toInt() ?: 8787)
            println(stub.baseUrl)
            CountDownLatch(1).await()
        }
    }
}

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
