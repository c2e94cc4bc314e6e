/*
 * Builds a diagnostic zip in a coroutine and hands it to the share sheet, with a packing flag
 * blocking overlapping runs. The flag is cleared before the result is reported, whether building
 * or sharing failed.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.diagnostics.DiagnosticBundle
import com.melvira.tdlogger.core.share.shareFile
import com.melvira.tdlogger.data.Station
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PackAndShareAction(
    private val scope: CoroutineScope,
    private val packing: MutableState<Boolean>,
    private val context: Context,
    private val container: AppContainer,
    private val stationList: State<List<Station>>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Taps while a previous pack is still running are ignored, preventing duplicate bundles.
        if (packing.value) return
        packing.value = true
        scope.launch {
            val result =
                runCatching {
                    // Only the bundle build runs on the IO dispatcher; sharing continues on the
                    // scope's own dispatcher.
                    val f = withContext(Dispatchers.IO) { DiagnosticBundle.build(context, container.session, stationList.value) }
                    shareFile(context, f, "application/zip", "分享诊断包")
                    f
                }
            // Reset before reporting, so an exception from either step does not leave packing
            // stuck at true.
            packing.value = false
            result
                .onSuccess { report(notice, noticeOk, "诊断包已生成：${it.name}", true) }
                .onFailure { report(notice, noticeOk, "打包失败：${errorText(it)}", false) }
        }
    }
}
