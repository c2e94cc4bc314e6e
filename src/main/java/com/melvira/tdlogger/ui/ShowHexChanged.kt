package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the callback's Boolean in showHex and changes no other state.
 */
internal class ShowHexChanged(private val showHex: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean){
        showHex.value = p1
    }
}
