/*
 * When called with a device, records that device's id and name as the pending delete confirmation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry

internal class ConfirmDeleteDeviceHandler(
    private val confirmDelete: MutableState<Pair<String, String>?>,
) : (DeviceEntry) -> Unit {
    override fun invoke(device: DeviceEntry) { confirmDelete.value = device.id to device.name }
}
