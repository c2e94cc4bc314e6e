/*
 * Copies the log dump, filtered by the errors-only flag, to the clipboard, then reports the
 * outcome through the shared notice text and success flag.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.log.LogRecord

internal class CopyLogAction(
    private val context: Context,
    private val visible: List<LogRecord>,
    private val errorsOnly: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val dump = AppLog.dump(errorsOnly.value)
        // A blank dump is reported as a failure, and nothing is copied.
        if (dump.isBlank()) {
            report(notice, noticeOk, "日志是空的，没有可复制的内容", false)
        } else {
            copyToClipboard(context, dump)
            // The count comes from the visible list, not from the dump.
            report(notice, noticeOk, "已复制 ${visible.size} 条日志到剪贴板", true)
        }
    }
}
