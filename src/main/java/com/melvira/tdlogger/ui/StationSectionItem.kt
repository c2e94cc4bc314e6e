/*
 * Renders a card that compares the station values read from the logger with the directory station
 * that lists the active device. The logger values live in MutableState strings owned by the
 * caller. When such a station exists, the card shows its name, location and description, and flags
 * any mismatch through differsFrom. Its buttons are built from saveStationAction and
 * editStationAction, plus a direct saveStation call that copies the logger's coordinates into the
 * directory. With no matching station, the card only shows the logger's values and a hint to
 * register the device.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.data.Station
import com.melvira.tdlogger.data.differsFrom
import com.melvira.tdlogger.ui.theme.MutedInk

import kotlinx.coroutines.CoroutineScope

/**
 * Station section of the device tab. Shows what the logger currently holds next to the
 * station registered for the active device, and offers writing the station to the logger
 * or updating the register from the logger's values.
 */
@Composable
internal fun StationSectionItem(
    container: AppContainer,
    stationName: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    altitude: MutableState<String>,
    busy: Boolean,
    scope: CoroutineScope,
    ownBusy: MutableState<Boolean>,
    statusMap: MutableState<Map<String, String>>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    editingStation: MutableState<Station?>,
) {
    // collectAsState with no initial value needs a StateFlow, and it recomposes this card whenever
    // the station list changes.
    val stations by container.stations.stations.collectAsState()
    // When no device is active, station stays null and the card falls through to the
    // temporary-connection branch.
    val active = container.activeDevice
    // The registered station is the one that lists the active device.
    val station = active?.let { d -> stations.firstOrNull { s -> s.devices.any { it.id == d.id } } }
    SectionCard(title = "站点与位置",
        subtitle = if (station == null) "临时连接：只能读到采集器里的值" else "站点信息保存于目录中，此处可将其写入采集器") {
        // The order matters: index 0 is the name, and drop(1) below treats the remaining three as
        // the coordinates.
        val registerText = listOf(stationName.value, latitude.value,
            longitude.value, altitude.value)
        Text("采集器上现在", style = MaterialTheme.typography.labelSmall, color = MutedInk)
        // Blank coordinates are skipped, parseable ones are formatted by plainNumber, and
        // unparseable ones are shown as typed. For example, name "A", latitude "31.2", longitude
        // blank and altitude "x" give "A · ", then the formatted latitude and "x" joined by " / ".
        val registerSummary = buildString {
            append(registerText[0].ifBlank { "未读到" })
            val coordinateText = registerText.drop(1).filter { it.isNotBlank() }
                .map { value -> value.toDoubleOrNull()?.let(::plainNumber) ?: value }
            if (coordinateText.isNotEmpty()) append(" · ").append(coordinateText.joinToString(" / "))
        }
        Text(registerSummary, modifier = Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall)
        if (station != null) {
            ThinDivider()
            KeyValueRow("目录里的站点", station.name, emphasized = true)
            ThinDivider()
            KeyValueRow("位置", station.locationLine.ifEmpty { "未填经纬度与海拔" })
            if (station.description.isNotBlank()) { ThinDivider(); KeyValueRow("说明", station.description) }
            // This one result controls both the mismatch notice and whether the update-directory
            // button can appear.
            val differs = station.differsFrom(
                stationName.value, latitude.value,
                longitude.value, altitude.value)
            if (differs) {
                Spacer(Modifier.height(6.dp))
                Text("采集器里的站点信息与目录不一致。", color = MutedInk, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while busy, and the action also receives busy and
                // ownBusy.
                CompactButton("写入采集器", !busy,
                    saveStationAction(busy, scope, ownBusy, station, container,
                        stationName, latitude, longitude, altitude,
                        statusMap, message, messageOk),
                )
                TextButton(editStationAction(station, editingStation)) { Text("编辑站点") }
                if (differs) {
                    // The button is offered only when at least one coordinate was read, because
                    // every blank or unparseable value is passed to saveStation as null.
                    if (latitude.value.isNotBlank() || longitude.value.isNotBlank()
                        || altitude.value.isNotBlank()
                    ) {
                        TextButton({
                            // The station's id, name and description are kept, so the logger's
                            // station name is not copied. The success report follows the call
                            // without checking any result.
                            container.stations.saveStation(station.id, station.name, station.description,
                                latitude.value.toDoubleOrNull(),
                                longitude.value.toDoubleOrNull(),
                                altitude.value.toDoubleOrNull(),
                            )
                            report(message, messageOk, "已用采集器里的值更新站点", true)
                        }) { Text("更新目录") }
                    }
                }
            }
        } else {
            // This branch covers both having no active device and having no station that lists the
            // active device.
            Spacer(Modifier.height(8.dp))
            Text("临时连接未归属任何站点；在目录中登记后，可将站点经纬度写入采集器。",
                color = MutedInk, style = MaterialTheme.typography.bodySmall)
        }
    }
}
