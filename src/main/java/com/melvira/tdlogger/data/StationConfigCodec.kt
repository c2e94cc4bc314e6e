package com.melvira.tdlogger.data

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import/export of the station + device configuration file, in the desktop app's JSON format,
 * so stations/devices configured on the desktop can be imported here and vice versa. Only the
 * shared fields are read or written.
 *
 * The file is one self-contained JSON document, e.g.:
 *
 *     {
 *       "app": "TDLogger",
 *       "format": 1,
 *       "exportedAt": "<timestamp>",
 *       "stations": [ { "id": "st-1", "name": "Station_01", "description": "",
 *                       "latitude": 39.9, "longitude": 116.4, "altitude": 50 } ],
 *       "devices": [ { "id": "de-1", "stationId": "st-1", "name": "Device_01", "model": "DL800",
 *                      "channel": "usb", "endpoint": "COM3",
 *                      "serialConfig": { "port": "COM3", "baudRate": 921600 },
 *                      "mqttConfig": { "username": "u", "password": "p", "imei": "<imei>" },
 *                      "password": "pw" } ]
 *     }
 *
 * Models are written upper-case and read back lower-case; channels are written as
 * `"usb"`/`"bt"`/`"mqtt"`.
 */
object StationConfigCodec {

    const val FORMAT = 1

    /** Serialize the current stations + devices into the desktop-compatible JSON document. */
    fun export(stations: List<Station>, exportedAt: String): String {
        val stationArr = JSONArray()
        val deviceArr = JSONArray()
        for (station in stations) {
            // A null coordinate is written as JSON null, and optNumber reads that back as absent.
            stationArr.put(JSONObject().put("id", station.id).put("name", station.name)
                .put("description", station.description)
                .put("latitude", station.latitude ?: JSONObject.NULL)
                .put("longitude", station.longitude ?: JSONObject.NULL)
                .put("altitude", station.altitude ?: JSONObject.NULL))
            // Devices are written only to the top-level array, each tagged with its station's id.
            // None are nested.
            station.devices.forEach { deviceArr.put(it.toDesktopJson(station.id)) }
        }
        return JSONObject()
            .put("app", "TDLogger")
            .put("format", FORMAT)
            .put("exportedAt", exportedAt)
            .put("stations", stationArr)
            .put("devices", deviceArr)
            .toString(2)
    }

    /**
     * Merge a parsed import document into [existing], returning the new list + a summary.
     * A station matches by exact name (else it's appended with a fresh id); a device matches by
     * channel + endpoint, or by name when the endpoint is empty (else appended). A matched
     * station keeps its id and name; a non-blank imported description and any imported
     * coordinate replace the existing ones. Anything missing from the file is left untouched.
     * Devices are taken from the station's nested list plus any top-level device pointing at
     * the imported station.
     */
    fun merge(raw: String, existing: List<Station>): Pair<List<Station>, ImportSummary> {
        // Accept either the full device list (a JSON object with a `stations` array) or a bare
        // array of stations — wrap the latter so both import.
        val root = if (raw.trimStart().startsWith("[")) {
            // A bare array carries no top-level "devices", so only devices nested inside each
            // station are imported.
            JSONObject().put("stations", JSONArray(raw))
        } else {
            JSONObject(raw)
        }
        val stationsArr = root.optJSONArray("stations")
            ?: throw IllegalArgumentException("文件里没有 stations 列表，不像本软件的配置文件")
        val devicesArr = root.optJSONArray("devices")
        val result = existing.toMutableList()
        var stationsCreated = 0
        var stationsUpdated = 0
        var devicesAdded = 0
        var devicesMerged = 0

        for (i in 0 until stationsArr.length()) {
            val s = stationsArr.optJSONObject(i) ?: continue
            val name = s.optString("name").trim()
            if (name.isEmpty()) continue

            // Devices that belong to this station: nested in "devices", plus any top-level
            // "devices" entry pointing at it.
            val incoming = mutableListOf<DeviceEntry>()
            s.optJSONArray("devices")?.let { nested ->
                for (j in 0 until nested.length()) {
                    val d = nested.optJSONObject(j) ?: continue
                    readDevice(d)?.let(incoming::add)
                }
            }
            devicesArr?.let { top ->
                for (j in 0 until top.length()) {
                    val d = top.optJSONObject(j) ?: continue
                    // Top-level devices are attached by the station's file id, which is the link
                    // export writes via toDesktopJson(station.id).
                    if (d.optString("stationId") == s.optString("id")) readDevice(d)?.let(incoming::add)
                }
            }

            // Stations match on the trimmed imported name against the stored name as-is. Stations
            // appended earlier in this loop are candidates too, so a second imported station with
            // the same name updates the first one and counts as updated.
            val idx = result.indexOfFirst { it.name == name }
            if (idx < 0) {
                val deviceList = incoming.toMutableList()
                result += Station(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    description = s.optString("description", ""),
                    latitude = s.optNumber("latitude"),
                    longitude = s.optNumber("longitude"),
                    altitude = s.optNumber("altitude"),
                    devices = deviceList,
                )
                // Counts every incoming device, including repeats within the same file.
                stationsCreated++
                devicesAdded += incoming.size
            } else {
                val curr = result[idx]
                val deviceList = curr.devices.toMutableList()
                for (d in incoming) {
                    // Channel and endpoint must both match. When the endpoint is empty, the names
                    // must match as well, so two endpoint-less devices stay distinct. Devices
                    // added earlier in this loop can also be matched.
                    val di = deviceList.indexOfFirst {
                        it.config.channel == d.config.channel &&
                            it.config.endpoint == d.config.endpoint &&
                            (d.config.endpoint.isNotEmpty() || it.name == d.name)
                    }
                    if (di < 0) {
                        deviceList += d; devicesAdded++
                    } else {
                        // Same endpoint but the name can differ: 设备 B 重命名后就是另一个设备名但还是
                        // 那个接口/IMEI，按名字合并会留下两套配置指向同一个口。按接口合并时把已有设备
                        // 改名为导入的名字，避免多出一条重复且互相抢同一接口的设备。
                        val old = deviceList[di]
                        // The imported entry replaces the stored one wholesale (name, model,
                        // credentials), keeping only the stored id so references to the device
                        // stay valid.
                        deviceList[di] = d.copy(id = old.id)
                        devicesMerged++
                    }
                }
                // Keep the station's id and name; a blank imported description keeps the
                // existing one, and a missing coordinate keeps the existing value.
                result[idx] = curr.copy(
                    devices = deviceList,
                    description = s.optString("description", curr.description).ifBlank { curr.description },
                    latitude = s.optNumber("latitude") ?: curr.latitude,
                    longitude = s.optNumber("longitude") ?: curr.longitude,
                    altitude = s.optNumber("altitude") ?: curr.altitude,
                )
                stationsUpdated++
            }
        }
        return result to ImportSummary(stationsCreated, stationsUpdated, devicesAdded, devicesMerged)
    }

    // ---- desktop ⇄ android field mapping ----

    private fun DeviceEntry.toDesktopJson(stationId: String): JSONObject =
        JSONObject()
            .put("id", id)
            .put("stationId", stationId)
            .put("name", name)
            .put("model", model.uppercase(Locale.ROOT))
            .put("channel", desktopChannel(config.channel))
            .put("endpoint", config.endpoint)
            .put("serialConfig", JSONObject()
                .put("port", if (config.channel == DeviceChannel.USB) config.endpoint else "")
                // USB 波特率固定，不按实际接的口读取。
                .put("baudRate", USB_BAUD_RATE))
            .put("mqttConfig", JSONObject()
                .put("username", config.mqttUsername)
                .put("password", config.mqttPassword)
                .put("imei", if (config.channel == DeviceChannel.MQTT) config.endpoint else ""))
            .put("password", config.password)

    // USB 恒定 921600。
    const val USB_BAUD_RATE = 921600

    private fun desktopChannel(channel: DeviceChannel): String = when (channel) {
        DeviceChannel.USB -> "usb"
        DeviceChannel.BT -> "bt"
        DeviceChannel.MQTT -> "mqtt"
    }

    /**
     * A missing, empty or unknown channel reads as USB. "4g" is read as MQTT.
     */
    private fun channelOf(raw: String?): DeviceChannel = when (raw?.lowercase(Locale.ROOT)) {
        "mqtt", "4g" -> DeviceChannel.MQTT
        "bt", "ble", "bluetooth" -> DeviceChannel.BT
        else -> DeviceChannel.USB
    }

    /** Read one device; a row with neither name nor endpoint returns null. */
    private fun readDevice(d: JSONObject): DeviceEntry? {
        val channel = channelOf(d.optString("channel"))
        val serial = d.optJSONObject("serialConfig")
        val mqtt = d.optJSONObject("mqttConfig")
        val endpoint = when (channel) {
            // Only BT reads "endpoint". USB takes serialConfig.port and MQTT takes
            // mqttConfig.imei, the fields export fills for those channels.
            DeviceChannel.USB -> serial?.optString("port").orEmpty()
            DeviceChannel.BT -> d.optString("endpoint")
            DeviceChannel.MQTT -> mqtt?.optString("imei").orEmpty()
        }.trim()
        val name = d.optString("name").trim()
        if (name.isEmpty() && endpoint.isEmpty()) return null
        return DeviceEntry(
            id = UUID.randomUUID().toString(),
            name = name.ifEmpty { endpoint },
            model = d.optString("model").lowercase(Locale.ROOT).ifBlank { "dl800" },
            config = DeviceConfig(
                channel = channel,
                endpoint = endpoint,
                mqttUsername = mqtt?.optString("username").orEmpty(),
                mqttPassword = mqtt?.optString("password").orEmpty(),
                password = d.optString("password"),
            ),
        )
    }

    /** A JSON number, or null when absent / JSON null / non-numeric. */
    private fun JSONObject.optNumber(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        // optDouble also converts numeric strings, so "39.9" is read as 39.9. Other text yields
        // NaN, which becomes null.
        val v = optDouble(key, Double.NaN)
        return if (v.isNaN()) null else v
    }
}
