/*
 * Click handler for the add-device menu item: it sets the menu flag to false before calling
 * onAddDevice.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationCardMenuAddDeviceAction(private val onAddDevice: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onAddDevice() } }
