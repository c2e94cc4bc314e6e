package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Only ever sets the flag to true; nothing in this class clears it.
 */
private class ShowPolicyOnClick(private val showPolicy: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPolicy.value = true
    }
}
