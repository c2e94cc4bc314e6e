/*
 * Maps a station to its id, with one stateless shared instance.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.data.Station

internal object StationIdSelector : (Station) -> String {
    override fun invoke(station: Station): String = station.id
}
