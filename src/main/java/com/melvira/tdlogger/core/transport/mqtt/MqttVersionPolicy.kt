package com.melvira.tdlogger.core.transport.mqtt

/** MQTT 5 first, fall back to 3.1.1: try the newest version, and retry one version down when
 the broker refused the connection because of the protocol version. */
object MqttVersionPolicy {
    /** A fresh handshake always tries the newest. */
    fun first(): MqttVersion = MqttVersion.V5

    /** Retry ONE version down — the ladder is two rungs and the bottom has nothing beneath it.
     Only the two refusals that mean the version (1 = unacceptable protocol version,
     132 = unsupported protocol version) fall back; any other code returns null. */
    fun fallback(
        current: MqttVersion,
        connAckCode: Int,
    ): MqttVersion? =
        when {
            // Only V5 can fall back; from V3_1_1 every refusal returns null, so retrying stops
            // after one step.
            current != MqttVersion.V5 -> null
            // Example: V5 refused with code 132 gives V3_1_1; code 135 gives null.
            connAckCode == MqttConnAck.V3_UNACCEPTABLE_PROTOCOL || connAckCode == MqttConnAck.V5_UNSUPPORTED_PROTOCOL -> MqttVersion.V3_1_1
            else -> null
        }

    /** A message for the user when the connection fell back to 3.1.1; null otherwise. */
    fun notice(version: MqttVersion): String? =
        when (version) {
            MqttVersion.V3_1_1 ->
                "broker 只接受 MQTT 3.1.1：无法判断指令是否送达采集器，只能等回应超时"

            MqttVersion.V5 -> null
        }
}
