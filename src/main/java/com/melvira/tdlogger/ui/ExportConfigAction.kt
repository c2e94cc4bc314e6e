package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer

/** 导出配置按钮。 */
internal class ExportConfigAction(
    private val container: AppContainer,
    private val context: Context,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed straight to a button's onClick.
     */
    override fun invoke() {
        exportConfig(container, context, notice, noticeOk)
    }
}
