package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Only clears the flag; unlike DeclineOnClick it never calls onDecline.
 */
private class CancelExitOnClick(private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmExit.value = false
    }
}
