/*
 * Resolves the download folder under external app files, or under internal files when that is
 * null; it does not create the folder.
 */
package com.melvira.tdlogger.core.download

import android.content.Context

import java.io.File

/**
 * 下载目录：`<外部 files 根>/TDLogger/Download/下载数据/`（外部不可用时降级应用私有 files/）。
 */
object DownloadPaths {
    fun folder(context: Context): File {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        return File(root, "TDLogger/Download/下载数据")
    }
}
