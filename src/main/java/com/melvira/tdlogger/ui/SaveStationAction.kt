/*
 * Builds a click handler that writes the chosen station's name and coordinates to the collector,
 * then mirrors them into the device page state. While busy is true the handler does nothing.
 * Otherwise it sets ownBusy, launches a coroutine, and clears ownBusy in finally whatever the
 * outcome.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.data.Station
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 把当前选中站点的名称 / 经纬度高程写回采集器。 */
internal fun saveStationAction(
    busy: Boolean,
    scope: CoroutineScope,
    ownBusy: MutableState<Boolean>,
    dirStation: Station,
    container: AppContainer,
    stationName: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    altitude: MutableState<String>,
    statusMap: MutableState<Map<String, String>>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
): () -> Unit = {
    if (!busy) {
        ownBusy.value = true
        scope.launch {
            try {
                // The same plainNumber strings are sent and stored locally, so the UI shows
                // exactly what was written.
                val lat = dirStation.latitude?.let { plainNumber(it) }
                val lon = dirStation.longitude?.let { plainNumber(it) }
                val alt = dirStation.altitude?.let { plainNumber(it) }
                // The name is written first; if it throws, setLocation is skipped and no local
                // state changes.
                runCatching {
                    container.client.setStationName(dirStation.name)
                    container.client.setLocation(lat, lon, alt)
                }.onSuccess {
                    // Missing coordinates become empty fields. Their status-map keys keep old
                    // values, because only non-null ones are merged in.
                    stationName.value = dirStation.name
                    latitude.value = lat.orEmpty()
                    longitude.value = lon.orEmpty()
                    altitude.value = alt.orEmpty()
                    // 本地状态映射同步更新。
                    statusMap.value = statusMap.value + mapOf("Station name" to dirStation.name) +
                        (lat?.let { mapOf("Latitude" to it) } ?: emptyMap()) +
                        (lon?.let { mapOf("Longitude" to it) } ?: emptyMap()) +
                        (alt?.let { mapOf("Altitude" to it) } ?: emptyMap())
                    report(message, messageOk, "站点信息已写入采集器", true)
                }.onFailure {
                    // Cancellation failures, as judged by isCancelled, produce no message.
                    if (!isCancelled(it)) report(message, messageOk, "写入失败：${errorText(it)}", false)
                }
            } finally {
                ownBusy.value = false
            }
        }
    }
}

/** 在设备页消息栏显示一条结果提示。 */
internal fun report(message: MutableState<String>, messageOk: MutableState<Boolean>, text: String, ok: Boolean) {
    // The flag marks success (true) or failure (false) for the message bar.
    message.value = text
    messageOk.value = ok
}
