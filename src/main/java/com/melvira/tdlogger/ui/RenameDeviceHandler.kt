/*
 * Stores the device passed in as the rename target in shared state, replacing any earlier target.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry

internal class RenameDeviceHandler(
    private val renameDeviceTarget: MutableState<DeviceEntry?>,
) : (DeviceEntry) -> Unit {
    override fun invoke(device: DeviceEntry) { renameDeviceTarget.value = device }
}
