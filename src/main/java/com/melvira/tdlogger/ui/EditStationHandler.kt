/*
 * Marks the captured station as the one being edited by storing it in the shared editing state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.Station

internal class EditStationHandler(
    private val station: Station,
    private val editingStation: MutableState<Station?>,
) : () -> Unit {
    override fun invoke() { editingStation.value = station }
}
