/*
 * Menu-item callback that writes one stop-bits value into the serial parameters and closes the
 * frame menu.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.SerialParams

internal class StopBitsClick(
    private val value: Int,
    private val params: MutableState<SerialParams>,
    private val frameMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(){
        // copy replaces only stopBits, and the new params value is what the labels observe.
        params.value = params.value.copy(stopBits = value); frameMenu.value = false
    }
}
