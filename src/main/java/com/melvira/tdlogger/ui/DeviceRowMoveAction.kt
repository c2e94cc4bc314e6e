/*
 * Closes the menu by setting its flag to false first, then calls onMove.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class DeviceRowMoveAction(private val onMove: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onMove() } }
