package com.zendelix.app.download

import android.content.Context
import android.webkit.MimeTypeMap
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zendelix.app.ZendelixApp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 执行一个下载任务（输入 "task_id"，唯一工作名 "download_<id>"，由 [DownloadRepository] 调度）：
 * 按设置的并发数排队，[DownloadEngine] 下到 cacheDir/downloads/<id>.part，
 * 音乐写入 ID3 封面，最后由 [DownloadStorage] 存到下载目录。
 */
class DownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val id = inputData.getString("task_id") ?: return Result.failure()
        val container = ZendelixApp.container
        val dao = container.database.downloadDao()
        val engine = container.downloadEngine

        // Only the oldest `concurrency` queued/running tasks download at once; the rest wait here.
        while (true) {
            val index = dao.pending().indexOfFirst { it.id == id }
            // Paused or removed while waiting.
            if (index < 0) return Result.success()
            if (index < container.settingsStore.concurrency()) break
            delay(WAIT_MILLIS)
        }
        val task = dao.findById(id) ?: return Result.success()
        dao.update(task.copy(status = DownloadStatus.RUNNING.toWire(), error = null))

        val dir = File(applicationContext.cacheDir, "downloads").apply { mkdirs() }
        val part = File(dir, "$id.part")
        return try {
            coroutineScope {
                // Progress is written at most every PROGRESS_MILLIS, always with the latest value.
                val updates = Channel<DownloadEngine.Progress.Update>(Channel.CONFLATED)
                val writer = launch {
                    for (p in updates) {
                        dao.updateProgress(id, p.received, p.total)
                        delay(PROGRESS_MILLIS)
                    }
                }
                engine.download(task.url, part, task.size?.takeIf { it > 0L }) {
                    if (it is DownloadEngine.Progress.Update) updates.trySend(it)
                }
                writer.cancel()
            }
            val coverUrl = task.coverUrl
            if (coverUrl != null && task.filename.endsWith(".mp3", ignoreCase = true)) {
                val coverFile = File(dir, "$id.cover")
                val cover = runCatching {
                    engine.download(coverUrl, coverFile) {}
                    coverFile.readBytes()
                }.getOrNull()
                coverFile.delete()
                val isPng = cover != null && cover.size > 3 && String(cover, 1, 3, Charsets.ISO_8859_1) == "PNG"
                Id3CoverWriter.writeMp3(part, task.title, cover, if (isPng) "image/png" else "image/jpeg")
            }
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(task.filename.substringAfterLast('.', "").lowercase())
            val length = part.length()
            val saved = DownloadStorage(applicationContext).save(part, task.subdir, task.filename, mime)
            part.delete()
            (dao.findById(id) ?: return Result.success()).let {
                dao.update(
                    it.copy(
                        status = DownloadStatus.DONE.toWire(), error = null, received = length, size = length,
                        savedPath = saved.path, contentUri = saved.contentUri, mime = mime,
                    )
                )
            }
            Result.success()
        } catch (e: CancellationException) {
            // Pause and remove cancel the work; they have already written the task's state.
            throw e
        } catch (e: Exception) {
            dao.findById(id)?.let {
                dao.update(it.copy(status = DownloadStatus.ERROR.toWire(), error = e.message ?: e.toString()))
            }
            Result.failure()
        }
    }

    private companion object {
        const val WAIT_MILLIS = 1_000L
        const val PROGRESS_MILLIS = 300L
    }
}
