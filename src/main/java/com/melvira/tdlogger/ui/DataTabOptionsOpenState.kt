package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Open state of the options; starts expanded. */
internal object DataTabOptionsOpenState : () -> MutableState<Boolean> {
    /**
     * Each call makes a new state object, so it must be kept elsewhere to persist.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
