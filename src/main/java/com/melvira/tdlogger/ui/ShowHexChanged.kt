package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Switch callback that copies the checked state into showHex.
 */
internal class ShowHexChanged(private val showHex: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean){
        showHex.value = checked
    }
}
