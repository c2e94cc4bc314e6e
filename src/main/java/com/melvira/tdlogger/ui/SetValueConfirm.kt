/*
 * Confirm-button callback that trims the current input, so " 12 " becomes "12", and passes it to
 * onConfirm.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** 确定键：把去掉首尾空白的输入交给 onConfirm。 */
internal class SetValueConfirm(val onConfirm: (String) -> Unit, val text: MutableState<String>) : () -> Unit {
    override fun invoke() { onConfirm(text.value.trim()) }
}
