/*
 * Binds one DeviceEntry to onRenameDevice, so each argument-free call passes that stored device.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.DeviceEntry

internal class StationCardRenameDeviceAction(private val onRenameDevice: (DeviceEntry) -> Unit, private val device: DeviceEntry) : () -> Unit { override fun invoke() = onRenameDevice(device) }
