package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.data.Station

internal class AddDeviceHandler(
    private val station: Station,
    private val editing: MutableState<Pair<Station, DeviceEntry?>?>,
) : () -> Unit {
    /**
     * Opens the device editor for this station with no device, that is, for a new one.
     */
    override fun invoke() { editing.value = station to null }
}
