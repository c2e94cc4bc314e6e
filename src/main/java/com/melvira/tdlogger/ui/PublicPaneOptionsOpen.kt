/*
 * Supplies a fresh Compose boolean state, starting true, each time it is invoked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 选项面板：是否已展开。 */
internal object PublicPaneOptionsOpen : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(true)
}
