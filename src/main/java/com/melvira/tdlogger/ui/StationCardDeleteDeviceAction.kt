/*
 * Binds one DeviceEntry to onDeleteDevice, so each argument-free call passes that stored device.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.DeviceEntry

internal class StationCardDeleteDeviceAction(private val onDeleteDevice: (DeviceEntry) -> Unit, private val device: DeviceEntry) : () -> Unit { override fun invoke() = onDeleteDevice(device) }
