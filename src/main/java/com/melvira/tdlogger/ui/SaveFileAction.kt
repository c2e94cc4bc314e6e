/*
 * Writes the file into pendingSave first, then launches the saver with the file name as its input,
 * so the pending file is already set when the launch begins.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.CollectorClient

/** 另存到本机：记下待存文件，再以文件名启动保存选择器。 */
internal class SaveFileAction(
    private val file: CollectorClient.FileInfo,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSave: MutableState<CollectorClient.FileInfo?>,
) : () -> Unit {
    override fun invoke() { pendingSave.value = file; saver.launch(file.name) }
}
