/*
 * Each call returns a new Compose boolean state that starts as false.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** ProgramTab 的 zen 状态初始值，默认关闭。 */
internal object ZenStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
