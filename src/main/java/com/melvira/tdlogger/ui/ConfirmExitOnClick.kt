package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Only raises confirmExit; CancelExitOnClick and DeclineOnClick are what reset it to false.
 */
private class ConfirmExitOnClick(private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmExit.value = true
    }
}
