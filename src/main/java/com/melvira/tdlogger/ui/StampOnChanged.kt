package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the callback's Boolean in stampOn and changes no other state.
 */
internal class StampOnChanged(private val stampOn: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean){
        stampOn.value = p1
    }
}
