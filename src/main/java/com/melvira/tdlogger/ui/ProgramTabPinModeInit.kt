/*
 * Initializer that produces a fresh pin-mode state starting at 0.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ProgramTabPinModeInit : () -> MutableState<Int> {
    override fun invoke() = mutableStateOf(0)
}
