package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 创建一个 false 的 Compose 可观察布尔状态 —— remember { mutableStateOf(false) } 的 init 块。 */
internal object ModelTouchedFactory : () -> MutableState<Boolean> {
    /**
     * Returns a fresh instance per call, so separate remember slots never share state.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
