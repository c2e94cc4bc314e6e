/*
 * This works like the storage-clear flow: invoking it only sets confirmState, and after
 * confirmation the client reboots and then the restart is held.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

internal class ResetCollectorAction(
    private val container: AppContainer,
    private val confirmState: MutableState<ConfirmAction?>,
) : () -> Unit {
  override fun invoke() {
    val text = "采集器将重启，通讯会中断几秒。"
    val confirmText = "重启"
    confirmState.value = ConfirmAction("重启采集器", text, confirmText, action = {
      container.client.reboot()
      container.restart.hold()
    })
  }
}
