/*
 * Click handler for the delete-station menu item: it sets the menu flag to false first, then calls
 * onDeleteStation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationCardMenuDeleteStationAction(private val onDeleteStation: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onDeleteStation() } }
