/*
 * Records the device passed in as the one being moved by storing it in shared state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.DeviceEntry

internal class MoveDeviceHandler(
    private val movingDevice: MutableState<DeviceEntry?>,
) : (DeviceEntry) -> Unit {
    override fun invoke(device: DeviceEntry) { movingDevice.value = device }
}
