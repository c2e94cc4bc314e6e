/*
 * Confirm callback that passes the current name, with surrounding whitespace trimmed, to
 * onConfirm.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 确认时把去掉首尾空白的名称交给回调
internal class ImportConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(name.value.trim())
    }
}
