/*
 * Shares a local file through the system share sheet. It turns the file into a content URI under
 * the "<package>.fileprovider" authority and grants the receiving app read access.
 */
package com.melvira.tdlogger.core.share

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** 通过 FileProvider + 系统分享面板导出文件。 */
fun shareFile(context: Context, file: File, mime: String, title: String) {
    if (!file.exists() || !file.isFile) return
    // If the lookup throws, for example for a file outside the provider's roots, the share ends
    // silently.
    val uri = runCatching {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }.getOrNull() ?: return
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, file.name)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    runCatching { context.startActivity(Intent.createChooser(send, title)) }
}
