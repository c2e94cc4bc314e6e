/*
 * Each invocation flips the shared zen flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// 切换禅模式
internal class ToggleZenAction(private val zen: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() { zen.value = !zen.value }
}
