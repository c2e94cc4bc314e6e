/*
 * Menu-item callback that writes one parity value into the serial parameters and closes the frame
 * menu.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.SerialParams

internal class ParityClick(
    private val value: Int,
    private val params: MutableState<SerialParams>,
    private val frameMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(){
        // copy replaces only parity, and the new params value is what the labels observe.
        params.value = params.value.copy(parity = value); frameMenu.value = false
    }
}
