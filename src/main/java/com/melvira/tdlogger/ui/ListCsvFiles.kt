/*
 * Collects CSV files newest first, and returns an empty list when the directory cannot be listed.
 */
package com.melvira.tdlogger.ui

import java.io.File

// 列出目录下的全部 .csv 文件，按最近修改倒序。
internal fun listCsvFiles(dir: File): List<File> {
    return dir.listFiles { f -> f.isFile && f.name.endsWith(".csv", ignoreCase = true) }
        ?.sortedByDescending { it.lastModified() }
        ?: emptyList()
}
