/*
 * Opens the system directory picker from a click and turns a failure to launch into an error
 * notice in the shared notice states.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

/** 存储位置：打开目录选择器，失败时提示。 */
internal class FolderPickerAction(
    private val scope: RowScope,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // Launching can throw, for example when no activity handles the request, and the catch
            // turns that into a notice.
            folderPicker.launch(null)
        }.onFailure { error ->
            report(notice, noticeOk, "无法打开目录选择器：${errorText(error)}", false)
        }
    }
}
