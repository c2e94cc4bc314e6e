/*
 * Clears the more flag, then asks requestClose to close the program at the index captured at
 * construction.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 关闭更多弹层并申请关闭当前程序
internal class RequestCloseAction(private val activeIndex: Int, private val moreOpen: MutableState<Boolean>,
    private val memory: ProgramTabMemory, private val closingIndex: MutableState<Int?>,
    private val message: MutableState<String>,) : () -> Unit {
    override fun invoke() {
                    // The flag is cleared first, so it is already false while requestClose runs
                    // and sets closingIndex or message.
                    moreOpen.value = false
                    requestClose(
                        memory = memory, closingIndex = closingIndex, message = message,
                        index = activeIndex,
                    )
    }
}
