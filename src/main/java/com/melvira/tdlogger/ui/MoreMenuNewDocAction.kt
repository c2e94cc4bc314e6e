/*
 * A no-argument callback for the more menu's new-document entry. It first closes the overlay, then
 * calls newDoc with the model, tab memory, context and message states that were fixed at
 * construction.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// 关闭更多弹层并新建空程序
internal class MoreMenuNewDocAction(private val moreOpen: MutableState<Boolean>,
    private val model: String, private val memory: ProgramTabMemory, private val context: Context,
    private val messageOk: MutableState<Boolean>, private val message: MutableState<String>,) : () -> Unit {
    override fun invoke() {
                    // The overlay is closed first, so it stays closed even if newDoc throws.
                    moreOpen.value = false
                    newDoc(
                        model = model, memory = memory, context = context,
                        messageOk = messageOk, message = message,
                    )
    }
}
