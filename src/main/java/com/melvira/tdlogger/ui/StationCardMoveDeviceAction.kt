/*
 * Binds one DeviceEntry to onMoveDevice, so each argument-free call passes that stored device.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.DeviceEntry

internal class StationCardMoveDeviceAction(private val onMoveDevice: (DeviceEntry) -> Unit, private val device: DeviceEntry) : () -> Unit { override fun invoke() = onMoveDevice(device) }
