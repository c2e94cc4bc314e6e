package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load a picked import file on the IO dispatcher, then store it as the pending import or report the failure. */
internal suspend fun loadPickedImport(
    context: Context,
    uri: Uri,
    pendingImport: MutableState<Pair<String, String>?>,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
) {
    // Only the read runs on IO; the state writes below run after withContext returns to the
    // caller's context.
    val r = withContext(Dispatchers.IO) { loadImportFile(context, uri) }
    r.onSuccess { (name, content) -> pendingImport.value = content to name }
    // A failed read leaves any earlier pending import in place.
    r.onFailure { e -> report(notice, noticeOk, "读取失败：${errorText(e)}", ok = false) }
}
