package com.melvira.tdlogger.data

/**
 * A monitoring station: the site that holds one or more devices.
 */
data class Station(
    val id: String,
    val name: String,
    val description: String = "",
    /** Degrees. Null = not recorded. */
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Metres. */
    val altitude: Double? = null,
    val devices: List<DeviceEntry> = emptyList(),
) {
    /** Latitude, longitude and altitude as one readable line; empty when none is set. */
    val locationLine: String
        get() {
            val lat = latitude; val lon = longitude; val alt = altitude
            // Missing coordinates are omitted one by one, and only all three absent gives "".
            if (lat == null && lon == null && alt == null) return ""
            return buildString {
                if (lat != null) append(formatCoord(lat, "N", "S"))
                if (lon != null) {
                    // Separators are added only after earlier text, so a line with only longitude
                    // or altitude has no leading space or " · ".
                    if (isNotEmpty()) append(" ")
                    append(formatCoord(lon, "E", "W"))
                }
                if (alt != null) {
                    // Latitude plus altitude with no longitude reads "<lat> · <alt> m".
                    if (isNotEmpty()) append(" · ")
                    append("${trimNumber(alt)} m")
                }
            }
        }
}
