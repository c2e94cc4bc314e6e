/*
 * Reports what the app keeps on the phone and how large each part is, and deletes those parts on
 * request. items builds one entry each for the cache directory, the log, the download folder and
 * the token file. totalBytes sums those entries, and the clear functions delete the same places.
 * sizeOf and countFiles do the measuring, and the KEY constants tag each entry.
 */
package com.melvira.tdlogger.data

import android.content.Context
import com.melvira.tdlogger.core.cloud.FileTokenStorage
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.core.log.AppLog
import java.io.File

/**
 * “设置 → 存储”底下那几项：告诉用户手机上存了什么、各占多少，并提供清理入口。
 */
object AppStorage {

    /** 一大类可清理的东西：名字给普通人看，描述说明“删完会怎样”。 */
    data class Item(
        val key: String,
        val label: String,
        val detail: String,
        val bytes: Long,
        /** 删了就找不回来了（下载的数据）——UI 上要标出来让人掂量。 */
        val dangerous: Boolean = false,
    )

    /** 依次列出几类存储；占 0 的也列出，免得用户以为漏算了。 */
    fun items(context: Context): List<Item> = listOf(
        Item(KEY_CACHE, "缓存", "临时文件，删掉不影响数据", sizeOf(context.cacheDir)),
        Item(KEY_LOG, "软件日志", "运行记录，用于排查问题", AppLog.fileBytes()),
        run {
            val dir = DownloadPaths.folder(context)
            /**
             * Only top-level files are counted, so files inside subfolders add to bytes but not to
             * this count or to dangerous.
             */
            val files = countFiles(dir)
            Item(
                key = KEY_DOWNLOAD,
                label = "下载的数据",
                detail = if (files == 0) "还没有下载过数据" else "$files 个 CSV 文件",
                bytes = sizeOf(dir),
                dangerous = files > 0,
            )
        },
        run {
            // The credential entry is never marked dangerous, whether the file exists or not.
            val token = File(context.filesDir, FileTokenStorage.FILE_NAME)
            Item(
                key = KEY_CREDENTIAL,
                label = "云端登录凭据",
                detail = if (token.exists()) "已保存，12 小时内免重复登录" else "未保存",
                bytes = if (token.exists()) token.length() else 0L,
            )
        },
    )

    /** 清缓存 + 日志。 */
    fun clearCache(context: Context) {
        // 缓存目录下的每一项都递归删除，单项失败不影响其余项。
        context.cacheDir.listFiles()?.forEach { child ->
            runCatching { child.deleteRecursively() }
        }
        AppLog.clear()
        AppLog.info("存储", "已清理缓存与日志")
    }

    /** 删除所有已下载的 CSV。返回 (删掉几个, 腾出多少字节)。 */
    fun clearDownloads(context: Context): Pair<Int, Long> {
        val dir = DownloadPaths.folder(context)
        var deleted = 0
        var freed = 0L
        dir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            // The size is read before deleting, because a deleted file reports a length of 0. It
            // is added to freed only when delete returns true.
            val size = file.length()
            if (runCatching { file.delete() }.getOrDefault(false)) {
                deleted++
                freed += size
            }
        }
        AppLog.info("存储", "已删除下载数据 $deleted 个文件")
        return deleted to freed
    }

    /** 删除云端登录凭据文件。 */
    fun clearCredential(context: Context): Boolean {
        // A thrown exception and a missing file both give false, so nothing is logged in either
        // case.
        val deleted = runCatching { File(context.filesDir, FileTokenStorage.FILE_NAME).delete() }
            .getOrDefault(false)
        if (deleted) AppLog.info("存储", "已清除云端登录凭据")
        return deleted
    }

    /** 合计占用。 */
    fun totalBytes(context: Context): Long = items(context).sumOf { it.bytes }

    /** 目录大小（递归）。cacheDir 下可能有多级目录，这里不假设层级。 */
    fun sizeOf(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        // A plain file returns its own length, which ends the recursion. For example, a directory
        // holding files of 10 and 20 bytes sums to 30.
        if (dir.isFile) return dir.length()
        return dir.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }

    /** 只数顶层文件个数，不计子目录。 */
    fun countFiles(dir: File?): Int {
        if (dir == null || !dir.exists()) return 0
        return dir.listFiles()?.count { it.isFile } ?: 0
    }

    const val KEY_CACHE = "cache"
    const val KEY_LOG = "log"
    const val KEY_DOWNLOAD = "download"
    const val KEY_CREDENTIAL = "credential"
}
