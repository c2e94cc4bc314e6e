/*
 * Text-field change callback that stores each edit in the shared text state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** 数值输入框：把输入写回文本状态。 */
internal class SetValueTextChange(val text: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { text.value = it }
}
