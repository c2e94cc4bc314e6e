package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

private class DeclineOnClick(private val onDecline: () -> Unit, private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before onDecline runs, so onDecline sees it as false.
        confirmExit.value = false
        onDecline()
    }
}
