package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Switch callback that copies the checked state into stampOn.
 */
internal class StampOnChanged(private val stampOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean){
        stampOn.value = checked
    }
}
