package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.data.Station

internal class EditingCancelHandler(
    private val station: Station,
    private val editing: MutableState<Pair<Station, DeviceEntry?>?>,
) : () -> Unit {
    /**
     * Keeps the station and clears only the device, rather than setting editing to null.
     */
    override fun invoke() { editing.value = station to null }
}
