package com.melvira.tdlogger.ui

import android.content.Context
import com.melvira.tdlogger.data.DownloadTarget
import com.melvira.tdlogger.data.SaveResult
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 把文件复制到所选目录；出错时返回带错误信息的结果。 */
/**
     * A copy failure becomes a result with count 0 and one error text, instead of propagating.
     */
internal fun CopyFilesAction(context: Context, files: List<File>): suspend CoroutineScope.() -> SaveResult = {
        runCatching { DownloadTarget.copyFiles(context, files) }
        .getOrElse { t -> SaveResult(DownloadTarget.folderName(context), 0, listOf(errorText(t))) }
}
