/*
 * Starts the document picker limited to JSON and plain text files when it is invoked as a button
 * click.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** 导入配置按钮：选择 JSON/文本文件。 */
internal class ImportConfigAction(
    private val importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        importPicker.launch(arrayOf("application/json", "text/plain"))
    }
}
