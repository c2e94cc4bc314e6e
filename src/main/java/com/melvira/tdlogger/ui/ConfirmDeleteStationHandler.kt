/*
 * Records the captured station's id and name as the pending delete confirmation; the call itself
 * takes no argument.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.Station

internal class ConfirmDeleteStationHandler(
    private val station: Station,
    private val confirmDelete: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() { confirmDelete.value = station.id to station.name }
}
