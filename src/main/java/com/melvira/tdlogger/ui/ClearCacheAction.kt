/*
 * Clears cached files, then reloads the shared storage list and posts a success notice.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.data.AppStorage

internal class ClearCacheAction(private val context: Context, private val storage: MutableState<List<AppStorage.Item>>, private val notice: MutableState<String>, private val noticeOk: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        AppStorage.clearCache(context)
        // This runs after the clear, so the storage list it fills reflects what the clear left
        // behind.
        refreshStorage(context, storage)
        report(notice, noticeOk, text = "已清理缓存与日志", ok = true)
    }
}
