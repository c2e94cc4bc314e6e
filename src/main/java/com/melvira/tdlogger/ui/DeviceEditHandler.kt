/*
 * Opens the device editor on an existing device by setting the editing pair to the captured
 * station and the device passed in.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.data.Station

internal class DeviceEditHandler(
    private val station: Station,
    private val editing: MutableState<Pair<Station, DeviceEntry?>?>,
) : (DeviceEntry) -> Unit {
    override fun invoke(device: DeviceEntry) { editing.value = station to device }
}
