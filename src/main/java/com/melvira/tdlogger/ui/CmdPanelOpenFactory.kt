/*
 * Creates the command panel's open flag as new Compose state on each call, starting closed.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// 命令面板的展开状态，初始为收起。
internal object CmdPanelOpenFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
