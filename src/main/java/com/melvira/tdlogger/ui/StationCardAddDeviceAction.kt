/*
 * Forwards each invocation unchanged to onAddDevice and holds no state of its own.
 */
package com.melvira.tdlogger.ui

internal class StationCardAddDeviceAction(private val onAddDevice: () -> Unit) : () -> Unit { override fun invoke() = onAddDevice() }
