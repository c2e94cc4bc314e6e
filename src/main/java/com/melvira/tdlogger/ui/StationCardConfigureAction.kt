/*
 * Binds one DeviceEntry to onConfigure, so each argument-free call passes that stored device.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.DeviceEntry

internal class StationCardConfigureAction(private val onConfigure: (DeviceEntry) -> Unit, private val device: DeviceEntry) : () -> Unit { override fun invoke() = onConfigure(device) }
