/*
 * Builds outbound MQTT client packets as byte arrays for protocol levels 3.1.1 and 5. Each builder
 * fills a variable header and payload through the chainable Writer, then frame prepends the
 * type/flags byte and the varint remaining length. The version argument decides whether MQTT 5
 * property sections are written. Type numbers for inbound packets such as CONNACK and SUBACK are
 * also kept here. No state is shared between calls, so each builder can be called independently.
 */
package com.melvira.tdlogger.core.transport.mqtt

import java.io.ByteArrayOutputStream

/**
 * MQTT 报文编码（仅客户端出站帧）。
 */
object MqttCodec {

    // MQTT 报文类型号。
    const val CONNECT = 1
    const val CONNACK = 2
    const val PUBLISH = 3
    const val PUBACK = 4
    const val SUBSCRIBE = 8
    const val SUBACK = 9
    const val PINGREQ = 12
    const val PINGRESP = 13
    const val DISCONNECT = 14
    // MQTT 5 PUBACK 原因码：无匹配订阅者。
    const val PUBACK_NO_MATCHING_SUBSCRIBERS = 0x10
    const val PROP_SESSION_EXPIRY = 0x11        // MQTT5 CONNECT 属性标识

    /**
     * MQTT 变长整数编码（每字节低 7 位为数据，最高位为续位）。
     */
    fun varint(value: Int): ByteArray {
        var v = value
        val out = ByteArrayOutputStream(4)
        // The loop is do-while so that zero still emits a single 0x00 byte.
        do {
            // For 300, the first pass gives b=44 and v=2, so 44|128=172 (0xAC) is written; the
            // second pass writes 2, giving AC 02.
            var b = v % 128; v /= 128
            if (v > 0) b = b or 128
            out.write(b)
        } while (v > 0)
        return out.toByteArray()
    }

    /**
     * 字节写入小工具，底层为可自增的 [ByteArrayOutputStream]。
     */
    class Writer(initial: Int = 64) {
        private val out = ByteArrayOutputStream(initial)
        /**
         * Only the low 8 bits are kept, which is how u16 and u32 drop the higher bits of each
         * shifted value.
         */
        fun byte(v: Int): Writer { out.write(v and 0xFF); return this }
        fun u16(v: Int): Writer { byte(v ushr 8); byte(v and 0xFF); return this }        // 大端 2 字节
        /**
         * Writes 4 bytes big-endian, so 3600 becomes 00 00 0E 10.
         */
        fun u32(v: Long): Writer { byte((v ushr 24).toInt()); byte((v ushr 16).toInt()); byte((v ushr 8).toInt()); byte(v.toInt()); return this }
        fun varint(v: Int): Writer { out.write(MqttCodec.varint(v)); return this }
        fun bytes(b: ByteArray): Writer { out.write(b); return this }
        fun utf8(s: String): Writer {            // 2 字节长度前缀 + UTF-8
            val raw = s.toByteArray(Charsets.UTF_8)
            u16(raw.size); out.write(raw); return this
        }
        fun binary(b: ByteArray): Writer { u16(b.size); out.write(b); return this }  // 2 字节长度前缀
        /** MQTT5：零长度属性表（varint 0）。 */
        fun emptyProperties(): Writer = byte(0)
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    /** 固定头 = 类型标志字节 + 变长剩余长度 varint。 */
    fun frame(typeAndFlags: Int, body: ByteArray): ByteArray =
        Writer(body.size + 5).byte(typeAndFlags).varint(body.size).bytes(body).toByteArray()

    /**
     * CONNECT。
     *
     * [cleanStart] false ⇒ Clean Start 位为 0；MQTT5 下 [sessionExpirySeconds] > 0 ⇒ 携带会话过期间隔属性（0x11），
     * 否则为空属性段；MQTT 3.1.1 无属性段，忽略 [sessionExpirySeconds]。密码有值时必须有用户名。
     */
    fun connect(
        clientId: String,
        username: String?,
        password: ByteArray?,
        keepAliveSeconds: Int,
        cleanStart: Boolean = true,
        sessionExpirySeconds: Int = 0,
        version: MqttVersion = MqttVersion.V5,
    ): ByteArray {
        // 密码必须与用户名同时出现。
        require(!(username == null && password != null)) { "3.1.1 要求密码必须与用户名同时出现" }
        // Bit 1 is Clean Start, bit 7 is username and bit 6 is password. For example, clean start
        // with both credentials gives 0x02|0x80|0x40 = 0xC2.
        var connectFlags = 0
        if (cleanStart) connectFlags = connectFlags or 0x02
        if (username != null) connectFlags = connectFlags or 0x80
        if (password != null) connectFlags = connectFlags or 0x40

        // The variable header is the length-prefixed protocol name, the level byte taken from
        // MqttVersion, the flags byte and the big-endian keep-alive.
        val body = Writer(96)
            .utf8("MQTT").byte(version.level).byte(connectFlags).u16(keepAliveSeconds)
        // 可变头属性段：MQTT5 必带（无属性 = 零长度 varint 0）；3.1.1 无属性段。
        val hasExpiry = sessionExpirySeconds > 0
        if (version == MqttVersion.V5) {
            if (hasExpiry) {
                // 属性表 = 长度 varint(5) + [属性 id 0x11][u32 期限]
                body.varint(5).byte(PROP_SESSION_EXPIRY).u32(sessionExpirySeconds.toLong())
            } else {
                body.emptyProperties()                 // 零长度属性段
            }
        }
        // The payload order is fixed as client id, then username, then password, matching the flag
        // bits set above.
        body.utf8(clientId)
        if (username != null) body.utf8(username)
        if (password != null) body.binary(password)

        return frame(CONNECT shl 4, body.toByteArray())
    }

    /**
     * PUBLISH。[qos] 仅支持 0/1；QoS 1 带 2 字节 Packet Id。
     */
    fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int = 1,
        packetId: Int = 0,
        retain: Boolean = false,
        duplicate: Boolean = false,
        version: MqttVersion = MqttVersion.V5,
    ): ByteArray {
        require(qos in 0..1) { "只支持 QoS 0/1" }
        // 固定头标志：DUP(3) | QoS(1-2) | Retain(0)
        var flags = PUBLISH shl 4
        // QoS occupies bits 1–2, so QoS 1 with retain gives 0x30|0x02|0x01 = 0x33.
        flags = flags or (qos shl 1)
        if (retain) flags = flags or 0x01
        if (duplicate) flags = flags or 0x08

        // The capacity is only an initial hint; the stream grows when the UTF-8 topic bytes exceed
        // the topic's character count.
        val body = Writer(payload.size + topic.length + 8)
            .utf8(topic)
        if (qos > 0) body.u16(packetId)            // QoS≥1 带 PacketId
        if (version == MqttVersion.V5) body.emptyProperties()  // MQTT5 空属性段
        body.bytes(payload)                        // Payload 至末尾

        return frame(flags, body.toByteArray())
    }

    /** SUBSCRIBE（默认 QoS1）。MQTT5 带空属性段。 */
    fun subscribe(packetId: Int, topicFilter: String, qos: Int = 1, version: MqttVersion = MqttVersion.V5): ByteArray {
        // 固定头标志 0x02
        val flags = (SUBSCRIBE shl 4) or 0x02
        val body = Writer(topicFilter.length + 8)
            .u16(packetId)
        if (version == MqttVersion.V5) body.emptyProperties()
        // After the packet id and the optional properties comes exactly one topic filter followed
        // by its options byte.
        body
            .utf8(topicFilter)
            .byte(qos)                             // Option QoS
        return frame(flags, body.toByteArray())
    }

    /** PUBACK。MQTT5 且原因码非 0 时带 Reason Code + 空属性；否则仅 2 字节 Packet Id。 */
    fun puback(packetId: Int, reasonCode: Int = 0, version: MqttVersion = MqttVersion.V5): ByteArray {
        // 3.1.1：PUBACK 仅 2 字节（无 ReasonCode）；MQTT5：reason=0 时亦可省略 ReasonCode
        val body = if (version == MqttVersion.V3_1_1 || reasonCode == 0) {
            // For example, packet id 7 encodes as 40 02 00 07.
            Writer(2).u16(packetId)
        } else {
            Writer(4).u16(packetId).byte(reasonCode).emptyProperties()
        }
        return frame(PUBACK shl 4, body.toByteArray())
    }

    /** PINGREQ = 0xC0 0x00。 */
    fun pingreq(): ByteArray = byteArrayOf(0xC0.toByte(), 0x00)

    /**
     * DISCONNECT。MQTT5 且原因码非 0 时为 `0xE0` + 可变头[Reason Code 1][属性长度 0]；
     * 否则为无体固定头 `0xE0 00`。
     */
    fun disconnect(reasonCode: Int = 0, version: MqttVersion = MqttVersion.V5): ByteArray {
        // 3.1.1 DISCONNECT 无可变头；MQTT5 reason=0 时省略整个可变头
        return if (version == MqttVersion.V3_1_1 || reasonCode == 0) {
            byteArrayOf(0xE0.toByte(), 0x00)   // 0xE0 + RemainingLength 0
        } else {
            frame((DISCONNECT shl 4), Writer(2).byte(reasonCode).emptyProperties().toByteArray())  // 非 0 RC 时带可变头 = RC + 属性长度 0
        }
    }

    /**
     * varint 编码后的字节长度（1..4）；≥ 2_097_152 的值一律按 4 字节计。
     */
    fun varintSize(value: Int): Int = when {
        value < 128 -> 1
        // For example, 200 needs 2 bytes, matching varint(200) = C8 01.
        value < 16_384 -> 2
        value < 2_097_152 -> 3
        else -> 4
    }
}
