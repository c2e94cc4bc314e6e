package com.melvira.tdlogger.core.transport.mqtt

/** The MQTT protocol versions the transport can speak. The level (the protocol-level byte of
 CONNECT) and the label (the name the UI shows) live on the constant, once. */
enum class MqttVersion(val level: Int, val label: String) {
    /** Explicit `level` rather than `ordinal + 4`, so reordering the entries can't shift the byte. */
    V3_1_1(4, "MQTT 3.1.1"),
    V5(5, "MQTT 5.0"),
    ;

    /**
     * Example: ofLevel(4) returns V3_1_1, while ofLevel(3) returns V5, so an unknown level never
     * yields null.
     */
    companion object {
        /** Maps a protocol level to its version; an unknown level is read as `V5`. */
        fun ofLevel(level: Int): MqttVersion = entries.firstOrNull { it.level == level } ?: V5
    }
}
