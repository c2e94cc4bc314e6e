/*
 * Menu-item callback that writes one data-bits choice into the serial parameters and then closes
 * the frame menu.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.SerialParams

internal class DataBitsClick(
    private val bits: Int,
    private val params: MutableState<SerialParams>,
    private val frameMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(){
        // copy changes only dataBits and keeps the other fields. Assigning a new value to params
        // lets observers of the state see the change.
        params.value = params.value.copy(dataBits = bits); frameMenu.value = false
    }
}
