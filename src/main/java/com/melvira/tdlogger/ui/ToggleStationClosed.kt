/*
 * Each call flips whether the captured station's id is in the shared set of closed stations.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.data.Station

internal class ToggleStationClosed(
    private val station: Station,
    private val closed: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned: with closed {a}, station a gives {} and station b gives {a, b}.
        closed.value =
            if (closed.value.contains(station.id)) closed.value - station.id
            else closed.value + station.id
    }
}
