/*
 * Click handler for the upload button. Invoking it passes container.client.uploadNow() as the
 * block to runDeviceTabAction, along with the busy flag, the coroutine scope, the message states
 * and the action label.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

import kotlinx.coroutines.CoroutineScope

/** 「立即上传数据」：让采集器马上上传一次。 */
internal class DeviceUploadAction(
    private val container: AppContainer,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        runDeviceTabAction(busy, scope, container, message, messageOk, ownBusy, "立即上传数据") { container.client.uploadNow() }
    }
}
