/*
 * Closes the menu by setting its flag to false first, then calls onRename.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class DeviceRowRenameAction(private val onRename: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onRename() } }
