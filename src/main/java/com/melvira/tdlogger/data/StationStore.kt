package com.melvira.tdlogger.data

import kotlin.math.abs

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
