/*
 * Keeps download tasks as DAO rows and runs each task through a WorkManager job, exposing the rows
 * as a flow of domain tasks. Each task's random id is reused as the row key, the unique work name
 * "download_<id>" and the temporary file name "<id>.part". Callers drive the lifecycle: enqueue
 * stores a PENDING row and schedules it; pause marks it PAUSED and cancels the work; resume resets
 * it to PENDING and schedules again; remove cancels, deletes the row and deletes files.
 */
package com.zendelix.app.download

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zendelix.app.data.local.DownloadDao
import com.zendelix.app.data.local.DownloadTaskEntity
import com.zendelix.app.data.local.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File
import java.util.UUID

/**
 * 下载任务仓库：封装 DAO + WorkManager
 */
class DownloadRepository(
    private val context: Context,
    private val dao: DownloadDao,
) {
    private val settings = SettingsStore(context)

    val tasks: Flow<List<DownloadTask>> =
        dao.observeAll().map { it.map(DownloadTaskEntity::toDomain) }

    /** 入队一个下载任务并立即调度执行 */
    suspend fun enqueue(
        title: String,
        url: String,
        subdir: String? = null,
        filename: String? = null,
        coverUrl: String? = null,
    ): String {
        // For example, title "My Clip" with no filename becomes "My Clip.mp4", while any title
        // already containing a dot, such as "a.b", is kept as it is.
        val id = UUID.randomUUID().toString()
        // 显式给出的文件名原样使用；由标题生成时缺少扩展名则补上 .mp4
        val safeName = filename?.takeIf { it.isNotBlank() }
            ?: title.ifBlank { "video_${System.currentTimeMillis()}.mp4" }
                .let { if (it.contains('.')) it else "$it.mp4" }

        // 去重：与进行中的任务 URL 相同且文件名相同时不再新建，直接返回已有任务 id
        dao.findActiveByUrlAndName(url, safeName)?.let { return it.id }

        // A blank or null subdir falls back to the configured download directory; size and
        // received start at zero.
        val entity = DownloadTaskEntity(
            id = id,
            title = title,
            url = url,
            filename = safeName,
            subdir = subdir?.takeIf { it.isNotBlank() } ?: settings.downloadDir(),
            size = 0,
            received = 0,
            status = DownloadStatus.PENDING.toWire(),
            error = null,
            savedPath = null,
            contentUri = null,
            mime = null,
            etag = null,
            coverUrl = coverUrl?.takeIf { it.isNotBlank() },
            createdAt = System.currentTimeMillis(),
        )
        // The row is stored before the work carrying its id is queued.
        dao.upsert(entity)
        schedule(id)
        return id
    }

    /** 调度/重新调度某个任务的 Worker */
    fun schedule(id: String) {
        // The work waits for a connected network and receives only the task id under the key
        // "task_id".
        val work = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(workDataOf("task_id" to id))
            .build()

        // With KEEP, scheduling an id whose work is still queued or running leaves that work in
        // place; resume after pause gets new work because pause cancelled the old one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "download_$id",
                ExistingWorkPolicy.KEEP,
                work
            )
    }

    /** 暂停任务（取消对应 Worker，下次 resume 重新下载） */
    suspend fun pause(id: String) {
        val task = dao.findById(id) ?: return
        // The status is written before the work is cancelled.
        dao.update(task.copy(status = DownloadStatus.PAUSED.toWire()))
        WorkManager.getInstance(context).cancelUniqueWork("download_$id")
    }

    /** 重试任务 */
    suspend fun resume(id: String) {
        val task = dao.findById(id) ?: return
        dao.update(task.copy(status = DownloadStatus.PENDING.toWire(), error = null))
        schedule(id)
    }

    /** 删除任务 */
    suspend fun remove(id: String) {
        // The row is read before deletion because deleteFiles needs its paths and id.
        val task = dao.findById(id)
        WorkManager.getInstance(context).cancelUniqueWork("download_$id")
        dao.deleteById(id)
        deleteFiles(task)
    }

    /** 批量删除 */
    suspend fun removeMany(ids: Collection<String>) {
        ids.forEach { remove(it) }
    }

    /**
     * 清理任务：删除已结束的任务，并清理本地文件。
     */
    suspend fun clearFinished() {
        // 先按任务删文件（含 MediaStore 条目与 .part 临时文件）
        dao.finished().forEach { deleteFiles(it) }
        // Files go first because this call drops the rows that hold their paths.
        dao.clearFinished()
    }

    /**
     * 删除某个任务对应的本地文件：
     *  - 有 contentUri 时删除对应的 MediaStore 条目
     *  - 否则按文件绝对路径直接删除
     *  - 同时清理 cacheDir/downloads 下的 .part 临时文件
     */
    private fun deleteFiles(task: DownloadTaskEntity?) {
        if (task == null) return

        val storage = DownloadStorage(context)
        val uri = task.contentUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        // A content URI takes precedence; savedPath is used only when no URI is stored.
        if (uri != null) {
            storage.delete(uri)
        } else {
            // 没有 MediaStore 条目时按绝对路径删除
            task.savedPath?.takeIf { it.isNotBlank() }?.let { path ->
                runCatching {
                    // Failures and the delete result are ignored.
                    File(path).takeIf { it.exists() }?.delete()
                }
            }
        }

        // 清理下载临时目录下的 .part
        runCatching {
            // The .part file is removed whichever branch ran above.
            File(File(context.cacheDir, "downloads"), "${task.id}.part")
                .takeIf { it.exists() }?.delete()
        }
    }

    suspend fun findById(id: String) = dao.findById(id)
}
