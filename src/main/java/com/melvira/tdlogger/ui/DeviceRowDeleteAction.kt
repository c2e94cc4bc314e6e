/*
 * Closes the menu by setting its flag to false first, then calls onDelete.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class DeviceRowDeleteAction(private val onDelete: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onDelete() } }
