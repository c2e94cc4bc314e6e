/*
 * Exports the station configuration as a timestamped JSON file in the app cache, hands it to the
 * system share sheet and reports the result through the shared notice states. ExportConfigAction
 * is a no-argument function object, so it can be passed straight to a button's onClick.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.share.shareFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 导出配置按钮。 */
internal class ExportConfigAction(
    private val container: AppContainer,
    private val context: Context,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        exportConfig(container, context, notice, noticeOk)
    }
}

/** 把站点与设备配置导出成 JSON 文件（缓存目录），再交给系统分享面板。 */
internal fun exportConfig(container: AppContainer, context: Context, notice: MutableState<String>, noticeOk: MutableState<Boolean>) {
    // Any exception from writing or sharing becomes a failure notice instead of escaping the click
    // handler.
    runCatching {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The timestamp has second resolution, so two exports in the same second share a name, and
        // writeText overwrites the earlier file.
        val file = File(context.cacheDir, "TDLogger-配置-$stamp.json")
        file.writeText(container.stations.exportJson())
        shareFile(context, file, "application/json", "导出配置")
        file
    }
        .onSuccess { report(notice, noticeOk, "配置已导出：${it.name}", true) }
        .onFailure { report(notice, noticeOk, "导出失败：${errorText(it)}", false) }
}
