/*
 * Clearing storage takes two steps: invoking this only fills confirmState, and the stored action,
 * which resets the client and then holds the restart, runs only after the user confirms.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer

internal class ClearStorageAction(
    private val container: AppContainer,
    private val confirmState: MutableState<ConfirmAction?>,
) : () -> Unit {
  override fun invoke() {
    val text = "将清除采集器内全部数据记录并复位状态，且不可恢复。"
    val confirmText = "清空"
    confirmState.value = ConfirmAction("清空数据存储", text, confirmText, action = {
      container.client.reset()
      container.restart.hold()
    })
  }
}
