/*
 * Turns an Opened source into a parsed CsvDataFile, branching on a local file or a Uri.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import com.melvira.tdlogger.core.datafile.CsvDataFile

// 按打开来源读取数据文件：内部来源直接读文件；外部来源通过 ContentResolver 按 Uri 读取。
// 读的整段在 runCatching 中，文件读取失败会包成 [Result] 的失败分支。
internal fun loadDataFile(opened: Opened, context: Context): Result<CsvDataFile> = runCatching {
    when (opened) {
        is Opened.Local -> CsvDataFile.read(opened.file)
        is Opened.External -> context.contentResolver.openInputStream(opened.uri)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { CsvDataFile.read(it, opened.name) }
            ?: error("无法打开该文件（未获得文件内容）")
    }
}
