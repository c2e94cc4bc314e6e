/*
 * Binds one DeviceEntry to onConnect, so each argument-free call passes that stored device.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.DeviceEntry

internal class StationCardConnectAction(private val onConnect: (DeviceEntry) -> Unit, private val device: DeviceEntry) : () -> Unit { override fun invoke() = onConnect(device) }
