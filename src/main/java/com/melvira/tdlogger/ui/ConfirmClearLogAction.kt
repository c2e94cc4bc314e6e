/*
 * When invoked as a callback, it only sets the confirm-clear flag to true.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ConfirmClearLogAction(
    private val confirmClearLog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClearLog.value = true
    }
}
