/*
 * Click handler for the edit-station menu item: it sets the menu flag to false first, then calls
 * onEditStation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationCardMenuEditStationAction(private val onEditStation: () -> Unit, private val menu: MutableState<Boolean>) : () -> Unit { override fun invoke() { menu.value = false; onEditStation() } }
