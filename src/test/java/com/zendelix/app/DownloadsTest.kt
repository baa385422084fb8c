package com.zendelix.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.test.core.app.ApplicationProvider
import com.zendelix.app.data.local.DownloadTaskEntity
import com.zendelix.app.data.local.ZendelixDatabase
import com.zendelix.app.download.DownloadStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** J9: downloads run by WorkManager's DownloadWorker into the download folder, managed from the downloads screen. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val origin get() = TestSupport.backend.origin
    private val repo get() = ZendelixApp.container.downloadRepository
    private val dao get() = ZendelixApp.container.database.downloadDao()

    @Before
    fun device() {
        // Robolectric's device has neither a validated network (WorkManager's CONNECTED constraint) nor MediaStore.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    @Test
    fun sheetAndMusicDownloadsCompleteWithTheStandInBytesAndTheSongsCover() {
        val video = "$origin/media/demo-video.mp4"
        val audio = "$origin/audio/s1001.mp3"
        val cover = "$origin/media/song-s1001.png"
        // The calls the parse result sheet (title, url) and the music tool (title, url, dir/音乐, name, cover) make.
        val videoId = runBlocking { repo.enqueue("示例视频", video) }
        val songId = runBlocking {
            repo.enqueue("晨光小调", audio, "${ZendelixApp.container.settingsStore.downloadDir()}/音乐", "晨光小调 - 示例乐队.mp3", cover)
        }
        val videoTask = awaitStatus(videoId, DownloadStatus.DONE)
        val songTask = awaitStatus(songId, DownloadStatus.DONE)

        assertEquals("Download/Zendelix/示例视频.mp4", videoTask.savedPath)
        assertArrayEquals(URL(video).readBytes(), read(videoTask))
        assertEquals("Download/Zendelix/音乐/晨光小调 - 示例乐队.mp3", songTask.savedPath)
        val song = read(songTask)
        val original = URL(audio).readBytes()
        val text = String(song, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("ID3") && text.contains("APIC") && text.contains(String(URL(cover).readBytes(), Charsets.ISO_8859_1)))
        // The stand-in's own (empty, 10-byte) tag is replaced by the new one.
        assertTrue(text.endsWith(String(original.copyOfRange(10, original.size), Charsets.ISO_8859_1)))

        openDownloads()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已完成", substring = true).fetchSemanticsNodes().size >= 2 }
    }

    @Test
    fun oneAtATimePauseResumeAndRemoveFromTheScreenWhileA404Fails() {
        runBlocking { ZendelixApp.container.settingsStore.setConcurrency(1) }
        openDownloads()
        val broken = runBlocking { repo.enqueue("坏链接", TestSupport.backend.missingMediaUrl) }
        // The 404 is retried with back-off for about 7 s, so it holds the only download slot meanwhile.
        awaitStatus(broken, DownloadStatus.RUNNING)
        val waiting = runBlocking { repo.enqueue("排队视频", "$origin/media/queued.mp4") }

        clickOnCard("排队视频", "暂停")
        awaitStatus(waiting, DownloadStatus.PAUSED)
        // 全部继续 resumes what the screen's list shows paused, so the list has to catch up with the row first.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已暂停", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("全部继续").performClick()
        // Queued again: PENDING while the 404 holds the slot, already running or done once it has given up.
        waitFor { runBlocking { dao.findById(waiting) }!!.status != DownloadStatus.PAUSED.toWire() }

        val failed = awaitStatus(broken, DownloadStatus.ERROR)
        assertTrue(failed.error!!.contains("404"))
        val done = awaitStatus(waiting, DownloadStatus.DONE)
        // The screen's list, which pause all and resume all work from, has caught up.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已完成", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Pause all and resume all leave finished tasks as they are.
        for ((button, message) in listOf("全部暂停" to "已全部暂停", "全部继续" to "已全部继续")) {
            rule.onNodeWithContentDescription(button).performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(DownloadStatus.ERROR.toWire(), runBlocking { dao.findById(broken) }!!.status)
            assertEquals(DownloadStatus.DONE.toWire(), runBlocking { dao.findById(waiting) }!!.status)
        }

        clickOnCard("排队视频", "删除")
        // The row goes, then its MediaStore entry.
        waitFor { runBlocking { dao.findById(waiting) } == null && !MediaStoreStandIn.files.containsKey(Uri.parse(done.contentUri)) }
        runBlocking { ZendelixApp.container.settingsStore.setConcurrency(2) }
    }

    /** An install on database version 2 keeps its tasks on update: the migration adds coverUrl as the entity declares it, which Room checks. */
    @Test
    fun version2DatabaseMigratesKeepingItsTasks() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val migration = ZendelixDatabase::class.java.getDeclaredField("MIGRATION_2_3").apply { isAccessible = true }.get(null) as Migration
        val task = DownloadTaskEntity(
            "old", "旧任务", "$origin/media/demo-video.mp4", "旧任务.mp4", "Download", 0, 0, DownloadStatus.DONE.toWire(),
            null, null, null, null, null, createdAt = 1L,
        )
        // A version 2 file: today's tables less coverUrl, holding one task.
        Room.databaseBuilder(app, ZendelixDatabase::class.java, "v2.db").build().run { runBlocking { downloadDao().upsert(task) }; close() }
        SQLiteDatabase.openDatabase(app.getDatabasePath("v2.db").path, null, SQLiteDatabase.OPEN_READWRITE).run {
            execSQL("ALTER TABLE download_task DROP COLUMN coverUrl"); version = 2; close()
        }
        val migrated = Room.databaseBuilder(app, ZendelixDatabase::class.java, "v2.db").addMigrations(migration).build()
        try { assertEquals(task, runBlocking { migrated.downloadDao().findById("old") }) } finally { migrated.close() }
    }

    private fun openDownloads() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("我的").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("下载管理").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("下载管理").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("全部继续")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun clickOnCard(title: String, action: String) {
        val button = hasContentDescription(action) and hasAnyAncestor(hasText(title))
        rule.waitUntil(10_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performClick()
    }

    /** Waits on the task's row while letting WorkManager's main-thread steps run. */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    private fun awaitStatus(id: String, status: DownloadStatus): DownloadTaskEntity {
        waitFor { runBlocking { dao.findById(id) }?.status == status.toWire() }
        return runBlocking { dao.findById(id) }!!
    }

    private fun read(task: DownloadTaskEntity): ByteArray = ApplicationProvider.getApplicationContext<Context>()
        .contentResolver.openInputStream(Uri.parse(task.contentUri))!!.use { it.readBytes() }
}

/** Robolectric has no MediaStore: this keeps each inserted entry as a temporary file. */
class MediaStoreStandIn : ContentProvider() {
    companion object {
        val files = ConcurrentHashMap<Uri, File>()
        private val nextId = AtomicLong()
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, nextId.incrementAndGet())
        val file = File.createTempFile("media", null).also { files[item] = it }
        // Streams through Robolectric's resolver, since its ParcelFileDescriptor needs java.io opened to it.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { FileInputStream(file) }
        return item
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (files.containsKey(uri)) 1 else 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri)?.delete() == true) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}
