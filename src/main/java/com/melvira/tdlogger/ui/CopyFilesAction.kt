/*
 * Builds coroutine bodies that copy CSV files into the chosen download folder. SaveCopyAction runs
 * CopyFilesAction on the IO dispatcher and passes the result to report, which updates the two
 * Compose notice states.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import com.melvira.tdlogger.data.DownloadTarget
import com.melvira.tdlogger.data.SaveResult
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.download.DownloadPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 把文件复制到所选目录；出错时返回带错误信息的结果。 */
internal fun CopyFilesAction(context: Context, files: List<File>): suspend CoroutineScope.() -> SaveResult = {
        runCatching { DownloadTarget.copyFiles(context, files) }
        .getOrElse { t -> SaveResult(DownloadTarget.folderName(context), 0, listOf(errorText(t))) }
}

/** 「把已下载的文件复制过去」：把内部目录的 CSV 补复制一次到所选目录，并报告结果。 */
internal fun SaveCopyAction(scope: CoroutineScope, context: Context, notice: MutableState<String>, noticeOk: MutableState<Boolean>): () -> Unit = {
    scope.launch {
        // The CSV list is built on the launching coroutine before the switch to IO.
        // CopyFilesAction turns any failure into a SaveResult holding the folder name, 0 and the
        // error text.
        val result = withContext(Dispatchers.IO, CopyFilesAction(context, listCsvFiles(DownloadPaths.folder(context))))
        // A blank summary is replaced, so the notice never shows empty text.
        report(notice, noticeOk, result.summary.ifBlank { "没有可复制的文件" }, result.ok)
    }
}
