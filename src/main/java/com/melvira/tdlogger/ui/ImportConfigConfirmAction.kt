/*
 * Callback that confirms a config import: it clears the pending file pair and, when the summary
 * succeeded, reports its text as an ok notice.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.data.ImportSummary

internal class ImportConfigConfirmAction(
    private val summary: Result<ImportSummary>,
    private val pendingImport: MutableState<Pair<String, String>?>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pendingImport.value = null
        // A failed summary reports nothing here.
        summary.onSuccess { ok -> report(notice, noticeOk, ok.text, ok = true) }
    }
}
