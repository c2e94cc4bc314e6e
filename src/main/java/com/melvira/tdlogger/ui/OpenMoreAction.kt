/*
 * Invoking this sets the shared moreOpen state to true; CloseMoreAction sets it back to false.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 打开更多弹层
internal class OpenMoreAction(private val moreOpen: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() { moreOpen.value = true }
}
