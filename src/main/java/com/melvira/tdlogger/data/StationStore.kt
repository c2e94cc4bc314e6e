package com.melvira.tdlogger.data

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single source of truth for stations + devices.
 * Persists a JSON list in `SharedPreferences`.
 *
 * Model (the configuration is held at DEVICE level):
 *  - Station  → { id, name, description, latitude, longitude, altitude, devices[] }
 *  - Device   → { id, name, model, config, lastUsed }
 *  - DeviceConfig → { channel, endpoint, mqttUsername, mqttPassword, password }
 *
 * Compatibility: the old per-CHANNEL format (a device = {name, model, channels:[…]}) and the
 * per-device format (device = {id, name, model, config}). The most recently used config wins.
 */
class StationStore(context: Context) {

    private val prefs =
        context.getSharedPreferences("tdlogger.stations", Context.MODE_PRIVATE)

    /**
     * This calls load() while the object is being built, so prefs must stay declared above this
     * line or it would still be null here.
     */
    private val _stations = MutableStateFlow(load())
    val stations: StateFlow<List<Station>> = _stations.asStateFlow()

    // ── lookups ──────────────────────────────────────────────────────────────

    fun stationOfDevice(deviceId: String): Station? =
        _stations.value.firstOrNull { s -> s.devices.any { it.id == deviceId } }

    /**
     * The sequence stops at the first matching id across all stations.
     */
    fun findDevice(deviceId: String): DeviceEntry? =
        _stations.value.asSequence().flatMap { it.devices }.firstOrNull { it.id == deviceId }

    // ── known devices (ADD for stations) ─────────────────────────────────────

    /**
     * Creates an empty station (with no device). Idempotent: if a station already has the
     * same name, that one is returned as is. Null if the name is empty.
     */
    fun addStation(name: String): Station? {
        val clean = name.trim()
        if (clean.isEmpty()) return null
        // Station names are compared exactly after trimming, so "Nord" and "nord" are two
        // stations.
        _stations.value.firstOrNull { it.name == clean }?.let { return it }
        val station = Station(id = UUID.randomUUID().toString(), name = clean)
        commit(_stations.value + station)
        return station
    }

    /**
     * Registers a device under a station. Null if the name is empty or if the target station
     * does not exist.
     */
    fun addDevice(stationId: String, name: String, model: String, config: DeviceConfig = DeviceConfig()): DeviceEntry? {
        val clean = name.trim()
        if (clean.isEmpty()) return null
        // Only existence is checked against this snapshot. The device is appended by matching the
        // station id.
        val station = _stations.value.firstOrNull { it.id == stationId } ?: return null
        val cleanConfig = config.copy(endpoint = config.endpoint.trim())
        val device = DeviceEntry(
            id = UUID.randomUUID().toString(),
            name = clean,
            model = model,
            config = cleanConfig,
        )
        commit(_stations.value.map { if (it.id == station.id) it.copy(devices = it.devices + device) else it })
        return device
    }

    // ── propagation CHANNEL → device ─────────────────────────────────────────

    fun updateConfig(deviceId: String, config: DeviceConfig, model: String? = null) {
        val cleaned = config.copy(endpoint = config.endpoint.trim())
        commit(_stations.value.map { s ->
            s.copy(devices = s.devices.map { d -> if (d.id == deviceId) d.copy(config = cleaned, model = model ?: d.model) else d })
        })
    }

    fun rememberEndpoint(deviceId: String, endpoint: String) {
        val clean = endpoint.trim()
        if (clean.isEmpty()) return
        commit(_stations.value.map { s ->
            s.copy(devices = s.devices.map { d ->
                if (d.id != deviceId || d.config.endpoint == clean) d
                else d.copy(config = d.config.copy(endpoint = clean))
            })
        })
    }

    fun touch(deviceId: String) {
        val now = System.currentTimeMillis()
        commit(_stations.value.map { s ->
            s.copy(devices = s.devices.map { d -> if (d.id == deviceId) d.copy(lastUsed = now) else d })
        })
    }

    /**
     * Registers/refreshes the device and files it under the given station, taking into account
     * the hybrid identity.
     *
     * Creates the station if it is missing. Null if the station name is empty, or if the endpoint and
     * the device name are both empty.
     */
    fun registerSession(stationName: String, deviceName: String, model: String, config: DeviceConfig): DeviceEntry? {
        val cleanEndpoint = config.endpoint.trim()
        val cleanName = deviceName.trim()
        val cleanStation = stationName.trim()
        if (cleanStation.isEmpty()) return null
        if (cleanEndpoint.isEmpty() && cleanName.isEmpty()) return null
        val now = System.currentTimeMillis()
        val cleanConfig = config.copy(endpoint = cleanEndpoint)

        // 1) STABLE MATCH (endpoint ⇒ channel + config): move and update it wherever
        //    it is. The stable identity takes precedence over the station name.
        if (cleanEndpoint.isNotEmpty()) {
            // Endpoint matches only count together with the same channel. The first hit in list
            // order wins and the method returns, so later duplicates are never looked at.
            _stations.value.forEach { s ->
                val hit = s.devices.firstOrNull {
                    it.config.channel == cleanConfig.channel && it.config.endpoint == cleanEndpoint
                }
                if (hit != null) {
                    val merged = hit.copy(
                        name = cleanName.ifEmpty { hit.name },
                        model = model,
                        config = cleanConfig,
                        lastUsed = now,
                    )
                    // The hit is first removed from every station and then appended at the end of
                    // the target. This keeps its id, so a move never leaves two copies. Example: a
                    // device in "A" registered under "B" ends up only in "B".
                    val base = _stations.value.map { st -> st.copy(devices = st.devices.filter { it.id != merged.id }) }
                        .toMutableList()
                    // A station name with no match creates a new station here, so a stable
                    // endpoint can pull a device into a station that did not exist before.
                    val target = base.indexOfFirst { it.name == cleanStation }
                    if (target >= 0) base[target] = base[target].copy(devices = base[target].devices + merged)
                    else base.add(Station(id = UUID.randomUUID().toString(), name = cleanStation, devices = listOf(merged)))
                    commit(base); return merged
                }
            }
        }

        // 2) MATCH BY NAME WITHIN THE STATION
        _stations.value.forEach { st ->
            if (st.name == cleanStation) {
                // Name matching only looks inside stations whose name equals the trimmed station
                // name. A device with the same name elsewhere is not matched; a new entry is
                // created instead.
                st.devices.firstOrNull { it.name == cleanName }?.let { existing ->
                    val merged = existing.copy(model = model, config = cleanConfig, lastUsed = now)
                    commit(_stations.value.map { s ->
                        if (s.id == st.id) s.copy(devices = s.devices.map { if (it.id == merged.id) merged else it }) else s
                    })
                    return merged
                }
            }
        }

        // 3) NEW device. No device name ⇒ the endpoint is authoritative.
        val device = DeviceEntry(
            id = UUID.randomUUID().toString(),
            name = cleanName.ifEmpty { cleanEndpoint },
            model = model,
            config = cleanConfig,
            lastUsed = now,
        )
        val list = _stations.value.toMutableList()
        val target = list.indexOfFirst { it.name == cleanStation }
        if (target >= 0) list[target] = list[target].copy(devices = list[target].devices + device)
        else list.add(Station(id = UUID.randomUUID().toString(), name = cleanStation, devices = listOf(device)))
        commit(list); return device
    }

    // ── editable metadata ────────────────────────────────────────────────────

    /**
     * Updates a station's record (rename + description + GPS). The rename is refused if it
     * would collide with another station — the old name is kept.
     * [latitude]/[longitude]/[altitude] set to null clear them.
     */
    fun saveStation(
        stationId: String,
        name: String,
        description: String,
        latitude: Double?,
        longitude: Double?,
        altitude: Double?,
    ) {
        val clean = name.trim()
        // An empty name is treated like a collision, so the station keeps its old name.
        // Description and coordinates are still saved, and null coordinates clear them.
        val collides = clean.isEmpty() ||
            _stations.value.any { it.id != stationId && it.name == clean }
        val safeName = if (collides) null else clean
        commit(_stations.value.map { s ->
            if (s.id != stationId) s else s.copy(
                name = safeName ?: s.name,
                description = description.trim(),
                latitude = latitude,
                longitude = longitude,
                altitude = altitude,
            )
        })
    }

    /** Renames a device (its identity keeps config + history). An empty name is ignored. */
    fun renameDevice(deviceId: String, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        commit(_stations.value.map { s ->
            s.copy(devices = s.devices.map { d -> if (d.id == deviceId) d.copy(name = clean) else d })
        })
    }

    /**
     * Moves a device to the station [stationName] (removing it from the other stations), while
     * KEEPING its id → config + history stay attached. Creates the target station if it
     * does not exist. No effect if it is already in [stationName].
     */
    fun moveDevice(deviceId: String, stationName: String) {
        val clean = stationName.trim()
        if (clean.isEmpty()) return
        val device = findDevice(deviceId) ?: return
        // Returns early when the device already sits in a station with this name. Otherwise it is
        // stripped from every station and appended to the target, creating the target if needed.
        if (stationOfDevice(deviceId)?.name == clean) return
        val stripped = _stations.value.map { s -> s.copy(devices = s.devices.filter { it.id != deviceId }) }
        val target = stripped.indexOfFirst { it.name == clean }
        val next = if (target >= 0) {
            stripped.toMutableList().also { it[target] = it[target].copy(devices = it[target].devices + device) }
        } else {
            stripped + Station(id = UUID.randomUUID().toString(), name = clean, devices = listOf(device))
        }
        commit(next)
    }

    // ── deletion ─────────────────────────────────────────────────────────────

    /** Deletes the station AND all its devices from the store. */
    fun deleteStation(stationId: String) {
        // Devices are stored inside their station, so they disappear along with it.
        commit(_stations.value.filterNot { it.id == stationId })
    }

    fun deleteDevice(deviceId: String) {
        commit(_stations.value.map { s -> s.copy(devices = s.devices.filterNot { it.id == deviceId }) })
    }

    // ── config sharing (JSON) ────────────────────────────────────────────────

    /**
     * Exports the stations + known devices as JSON, timestamped at the moment of export.
     */
    @Throws(JSONException::class)
    fun exportJson(): String {
        val ts = ISO.format(Date())
        return StationConfigCodec.export(_stations.value, ts)
    }

    /**
     * Merges an imported JSON config with the existing stations and persists the result.
     * Any error is returned in the [Result].
     */
    fun importJson(raw: String): Result<ImportSummary> = runCatching {
        // Nothing is committed if merge throws. Errors from merge or commit end up in the Result
        // rather than propagating.
        val (updated, summary) = StationConfigCodec.merge(raw, _stations.value)
        commit(updated)
        summary
    }

    // ── persistence ──────────────────────────────────────────────────────────

    private fun commit(list: List<Station>) {
        // The flow updates before the write. apply() persists asynchronously, so observers can see
        // the new list before it is on disk.
        _stations.value = list
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY_STATIONS, arr.toString()).apply()
    }

    private fun Station.toJson(): JSONObject {
        val devs = JSONArray()
        devices.forEach { devs.put(it.toJson()) }
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("description", description)
            .put("latitude", latitude ?: JSONObject.NULL)
            .put("longitude", longitude ?: JSONObject.NULL)
            .put("altitude", altitude ?: JSONObject.NULL)
            .put("devices", devs)
    }

    @Throws(JSONException::class)
    private fun DeviceEntry.toJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("model", model)
        .put("lastUsed", lastUsed)
        .put("config", config.toJson())

    @Throws(JSONException::class)
    private fun DeviceConfig.toJson() = JSONObject()
        .put("channel", channel.name)
        .put("endpoint", endpoint)
        .put("mqttUsername", mqttUsername)
        .put("mqttPassword", mqttPassword)
        .put("password", password)

    private fun load(): List<Station> {
        val raw = prefs.getString(KEY_STATIONS, null) ?: return emptyList()
        // Any failure to read the stored array yields an empty list. The next commit then rewrites
        // the key with only what was parsed.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val s = arr.optJSONObject(i) ?: continue
                    parseStation(s)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun parseStation(s: JSONObject): Station? {
        val name = s.optString("name")
        // Stations with a blank name are dropped on load.
        if (name.isBlank()) return null
        val devicesArr = s.optJSONArray("devices") ?: JSONArray()
        val devices = buildList {
            for (di in 0 until devicesArr.length()) {
                val d = devicesArr.optJSONObject(di) ?: continue
                val dName = d.optString("name").ifBlank { d.optString("endpoint") }
                // A missing id gets a fresh random id on every load. It only becomes stable once a
                // commit writes it back.
                val id = d.optString("id", UUID.randomUUID().toString())
                val model = d.optString("model", "dl800")
                val config = readConfig(d)
                val lastUsed = readLastUsed(d)
                add(DeviceEntry(id = id, name = dName, model = model, config = config, lastUsed = lastUsed))
            }
        }
        return Station(
            id = s.optString("id", UUID.randomUUID().toString()),
            name = name,
            description = s.optString("description", ""),
            latitude = optNumber(s, "latitude"),
            longitude = optNumber(s, "longitude"),
            altitude = optNumber(s, "altitude"),
            devices = devices,
        )
    }

    private fun readConfig(d: JSONObject): DeviceConfig {
        // The per-device format wins when a "config" object is present. An unknown channel name
        // there falls back to USB.
        d.optJSONObject("config")?.let { c ->
            val channel = runCatching { DeviceChannel.valueOf(c.optString("channel")) }.getOrNull() ?: DeviceChannel.USB
            return DeviceConfig(channel, c.optString("endpoint"), c.optString("mqttUsername"), c.optString("mqttPassword"), c.optString("password"))
        }
        // Old per-channel format: merge — keep the config of the most recent channel.
        d.optJSONArray("channels")?.let { arr ->
            var newest: JSONObject? = null
            // Starting at -1 lets an entry with a missing or zero lastUsed still be picked.
            // Because the test is strict, a tie keeps the first entry.
            var newestTs = -1L
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val ts = c.optLong("lastUsed", 0L)
                if (ts > newestTs) { newestTs = ts; newest = c }
            }
            newest?.let { c ->
                val channel = runCatching { DeviceChannel.valueOf(c.optString("channel")) }.getOrNull()
                // If the newest legacy entry has an unknown channel, the flat "channel"/"endpoint"
                // fields below are used instead.
                if (channel != null) return DeviceConfig(channel, c.optString("endpoint"))
            }
        }
        val channel = runCatching { DeviceChannel.valueOf(d.optString("channel")) }.getOrNull() ?: DeviceChannel.USB
        return DeviceConfig(channel, d.optString("endpoint"))
    }

    private fun optNumber(json: JSONObject, key: String): Double? =
        if (json.has(key) && !json.isNull(key)) json.optDouble(key, Double.NaN).takeIf { !it.isNaN() } else null

    private fun readLastUsed(d: JSONObject): Long {
        // lastUsed is stored at device level beside "config". Legacy entries take the newest
        // channel time. Example: channels at 100 and 250 give 250.
        if (d.optJSONObject("config") != null) return d.optLong("lastUsed", 0L)
        d.optJSONArray("channels")?.let { arr ->
            var newest = 0L
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                newest = maxOf(newest, c.optLong("lastUsed", 0L))
            }
            return newest
        }
        return d.optLong("lastUsed", 0L)
    }

    private companion object {
        const val KEY_STATIONS = "stations"

        // ISO-8601 with offset (the export timestamp).
        val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    }
}

/**
 * Does this device carry station metadata that disagrees with this station?
 * A blank device name is never a mismatch; otherwise the trimmed name and every coordinate
 * must match.
 */
fun Station.differsFrom(
    deviceName: String,
    deviceLatitude: String,
    deviceLongitude: String,
    deviceAltitude: String,
): Boolean {
    if (deviceName.isBlank()) return false
    // Only the device name is trimmed. The station name is compared exactly.
    if (deviceName.trim() != this.name) return true
    return !coordMatches(deviceLatitude, this.latitude) ||
        !coordMatches(deviceLongitude, this.longitude) ||
        !coordMatches(deviceAltitude, this.altitude)
}

// Unset station value matches only empty text; otherwise the text must parse to a number within 1e-6.
private fun coordMatches(deviceText: String, stationValue: Double?): Boolean {
    val d = deviceText.trim()
    // With no station value, any non-blank device text counts as a mismatch.
    if (stationValue == null) return d.isEmpty()
    if (d.isEmpty()) return false
    // Absolute tolerance: "39.9150000001" matches 39.915. Unparseable text is a mismatch.
    return abs((d.toDoubleOrNull() ?: return false) - stationValue) < 1e-6
}

/** e.g. "116.404°E" / "39.915°N". */
internal fun formatCoord(value: Double, positive: String, negative: String): String {
    val v = abs(value)
    // Zero, including -0.0, takes the positive direction.
    val dir = if (value >= 0) positive else negative
    return "${trimNumber(v)}°$dir"
}

/** Round to 5 decimals and strip a trailing ".0" so whole numbers read as integers. */
internal fun trimNumber(value: Double): String {
    // 116.4040004 → 11640400.04 → 11640400 → 116.404.
    val rounded = Math.round(value * 100000) / 100000.0
    // 12.0 prints as "12", while 12.5 stays "12.5".
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
}
