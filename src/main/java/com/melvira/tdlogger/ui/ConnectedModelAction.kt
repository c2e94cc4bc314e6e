/*
 * When invoked, marks the message as ok and shows text that names the captured model as following
 * the connected device.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 提示型号跟随已连接的设备
internal class ConnectedModelAction(private val model: String, private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,) : () -> Unit {
    override fun invoke() {
                    messageOk.value = true
                    message.value = "型号跟随已连接的设备（$model）；断开连接后可以在程序页自行切换"
    }
}
