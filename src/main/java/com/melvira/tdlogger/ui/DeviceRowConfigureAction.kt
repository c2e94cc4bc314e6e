/*
 * Closes the menu by setting its flag to false, then runs onConfigure.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class DeviceRowConfigureAction(private val onConfigure: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onConfigure() } }
