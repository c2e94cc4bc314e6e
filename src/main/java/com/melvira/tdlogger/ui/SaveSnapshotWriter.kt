/*
 * Writes a byte snapshot to a document URI and reports success or failure through the shared
 * notice text and flag states.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

fun writeSnapshot(bytes: ByteArray, uri: Uri, context: Context, notice: MutableState<String>, noticeOk: MutableState<Boolean>) {
    // runCatching folds a null stream and any write exception into one failure result.
    val written = runCatching {
        // "wt" truncates whatever the file already holds
        context.contentResolver.openOutputStream(uri, "wt")
            ?.use { it.write(bytes) }
            ?: error("打不开文件")
    }
    val ok = written.isSuccess
    // Falls back to the URI's last path segment when no display name is found.
    val msg = if (ok) "已保存 ${bytesText(bytes.size)} 到 ${context.displayNameOf(uri) ?: uri.lastPathSegment}" else "保存失败：写不进这个文件"
    report(notice, noticeOk, msg, ok)
}
