/*
 * Invoking this writes false into the shared moreOpen state, whatever its current value.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 关闭更多弹层
internal class CloseMoreAction(private val moreOpen: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() { moreOpen.value = false }
}
