/*
 * No-argument handler that clears the external folder choice and confirms this on screen.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.data.DownloadTarget

/** 清除外部目录选择，回到 只存应用内部。 */
internal class ResetFolder(private val context: Context, private val folderRev: MutableState<Int>, private val messageOk: MutableState<Boolean>, private val message: MutableState<String>) : () -> Unit {
    override fun invoke() {
        DownloadTarget.clear(context)
        // Incrementing the revision changes a state value, so anything keyed on folderRev reads
        // the folder choice again.
        folderRev.value = folderRev.value + 1
        messageOk.value = true
        message.value = "已改回只存应用内部目录"
    }
}
