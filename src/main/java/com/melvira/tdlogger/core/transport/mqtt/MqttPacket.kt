/*
 * Every inbound MQTT frame is represented as one sealed type that callers can match exhaustively.
 * Frames the parser does not decode arrive as Other, with the type, the flags and the raw body
 * kept.
 */
package com.melvira.tdlogger.core.transport.mqtt

/** 入站报文（与具体版本无关的归一表示：解析器已吸收 v5 属性步进）。 */
sealed interface MqttPacket {
    data class ConnAck(val sessionPresent: Boolean, val reasonCode: Int) : MqttPacket
    data class PubAck(val packetId: Int, val reasonCode: Int) : MqttPacket
    data class SubAck(val packetId: Int, val reasonCodes: List<Int>) : MqttPacket
    data object PingResp : MqttPacket
    data class Publish(
        val topic: String,
        val payload: ByteArray,
        val qos: Int,
        val packetId: Int,
        val retain: Boolean,
        val duplicate: Boolean
    ) : MqttPacket

    /** 其余帧类型：保留类型、标志位与正文。 */
    data class Other(val type: Int, val flags: Int, val body: ByteArray) : MqttPacket
}
