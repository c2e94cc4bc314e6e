/*
 * Splits an inbound byte stream into MQTT frames and decodes each frame into an MqttPacket. feed
 * appends bytes to an internal buffer and then loops: it reads the remaining-length varint after
 * the first byte and stops while the length field or the body is incomplete. Otherwise it parses
 * one frame and keeps the leftover bytes for the next pass. parse walks the body with Reader and
 * skips v5 property sections according to the mutable version field, so version must match the
 * broker's protocol before frames arrive. reset discards any partial frame.
 */
package com.melvira.tdlogger.core.transport.mqtt

import java.io.ByteArrayOutputStream

/**
 * MQTT 入站解帧（无 IO）。
 * 按固定头 + 变长剩余长度值切帧。
 *
 * v5 差量仅在正文步进：PUBACK / SUBACK / PUBLISH 跳过属性段；CONNACK 只要还有剩余字节就跳过属性段。
 */
class MqttStream(var version: MqttVersion = MqttVersion.V5) {

    /**
     * Holds bytes not yet consumed across feed calls, so a frame split over several chunks is
     * completed later.
     */
    private val buffer = ByteArrayOutputStream(1024)

    /** 注入入站字节，返回本次解出的完整报文（半包留待下次）。 */
    fun feed(chunk: ByteArray): List<MqttPacket> {
        buffer.write(chunk)
        val out = ArrayList<MqttPacket>(2)
        while (true) {
            val data = buffer.toByteArray()
            if (data.size < 2) break
            // 剩余长度：7bit 一组，续位在 bit7，最多 4 字节
            var mult = 1L
            var len = 0L
            var pos = 1
            var done = false
            // Worked example: second and third bytes 0xC1 0x02 give len = 0x41 + 2*128 = 321, and
            // pos ends at 3, which is where the body starts.
            while (pos <= 4 && pos < data.size) {
                val b = data[pos].toInt() and 0xFF
                len += (b and 0x7F) * mult
                mult *= 128
                pos++
                if ((b and 0x80) == 0) {
                    done = true
                    break
                }
            }
            // done is false in two cases: four bytes all had the continuation bit set (pos is then
            // 5), or the data ran out before a terminating byte.
            if (!done) {
                if (pos > 4) throw MqttFormatException("剩余长度字段超过 4 字节")
                break // 长度字段不完整，等待更多字节
            }
            if (len > MAX_PACKET) throw MqttFormatException("报文过大：$len 字节")
            // total covers the fixed header plus the body; for PINGRESP bytes 0xD0 0x00, pos is 2,
            // len is 0 and total is 2.
            val total = pos + len.toInt()
            if (data.size < total) break // 报文未收齐
            out += parse(data.copyOfRange(0, total))
            // Compacts the buffer so it keeps only the bytes after this frame, which may already
            // hold the start of the next one.
            buffer.reset()
            buffer.write(data, total, data.size - total)
        }
        return out
    }

    /** 丢弃未切完的残片。 */
    fun reset() = buffer.reset()

    // ── 单包解析（报文长度由 feed 已校验完整） ────────────────────────────────

    private fun parse(raw: ByteArray): MqttPacket {
        val type = (raw[0].toInt() and 0xFF) ushr 4
        val flags = raw[0].toInt() and 0x0F
        val bodyAt = headerLength(raw)
        val r = Reader(raw, bodyAt)
        return when (type) {
            MqttCodec.CONNACK -> {
                val ackFlags = r.readByte()
                val rc = r.readByte()
                // The CONNACK property section is skipped whenever bytes remain, whatever the
                // version.
                if (r.hasRemaining()) r.skipProperties()
                MqttPacket.ConnAck(sessionPresent = (ackFlags and 0x01) != 0, reasonCode = rc)
            }
            MqttCodec.PUBACK -> {
                val pid = r.u16OrZero()
                var rc = 0
                // Under v3.1.1 the reason code stays 0; under other versions a PUBACK that ends
                // after the packet id also yields 0.
                if (version != MqttVersion.V3_1_1 && r.hasRemaining()) rc = r.readByte()
                if (version == MqttVersion.V5 && r.hasRemaining()) r.skipProperties()
                MqttPacket.PubAck(pid, rc)
            }
            MqttCodec.SUBACK -> {
                val pid = r.u16OrZero()
                // Every byte left after the packet id and any properties is one return code per
                // requested subscription.
                if (version == MqttVersion.V5) r.skipProperties()
                val codes = ArrayList<Int>()
                while (r.hasRemaining()) codes += r.readByte()
                MqttPacket.SubAck(pid, codes)
            }
            MqttCodec.PINGRESP -> MqttPacket.PingResp
            MqttCodec.PUBLISH -> {
                // QoS comes from flag bits 1 and 2; for example flags 0x0B give qos 1 with retain
                // and duplicate both true.
                val qos = (flags ushr 1) and 0x03
                val topic = r.utf8()
                val pid = if (qos > 0) r.u16() else 0
                if (version == MqttVersion.V5) r.skipProperties()
                MqttPacket.Publish(
                    topic, r.rest(), qos, pid,
                    retain = (flags and 0x01) != 0, duplicate = (flags and 0x08) != 0
                )
            }
            else -> MqttPacket.Other(type, flags, raw.copyOfRange(bodyAt, raw.size))
        }
    }

    /** 字节级读取器：读取固定头之后的正文字段。 */
    private class Reader(private val data: ByteArray, private var pos: Int) {
        fun hasRemaining() = pos < data.size

        fun readByte(): Int {
            if (pos >= data.size) throw MqttFormatException("报文体不完整")
            return data[pos++].toInt() and 0xFF
        }

        /**
         * Returns 0 instead of throwing when fewer than two bytes remain.
         */
        fun u16OrZero(): Int = if (data.size - pos >= 2) u16() else 0

        fun u16(): Int = (readByte() shl 8) or readByte()

        fun utf8(): String {
            val len = u16()
            if (pos + len > data.size) throw MqttFormatException("字符串越界")
            val s = String(data, pos, len, Charsets.UTF_8)
            pos += len
            return s
        }

        /** 跳过 v5 属性段：总字节数由变长整数给出。 */
        fun skipProperties() {
            val len = varint()
            if (pos + len > data.size) throw MqttFormatException("属性段越界")
            pos += len
        }

        fun varint(): Int {
            var mult = 1
            var value = 0
            repeat(4) {
                val b = readByte()
                value += (b and 0x7F) * mult
                if ((b and 0x80) == 0) return value
                mult *= 128
            }
            throw MqttFormatException("变长整数超过 4 字节")
        }

        fun rest(): ByteArray = data.copyOfRange(pos, data.size)
    }

    private companion object {
        const val MAX_PACKET = 8 * 1024 * 1024

        /**
         * Returns the index just past the remaining-length bytes, which equals the pos that feed
         * computed for the same frame.
         */
        fun headerLength(raw: ByteArray): Int {
            // feed 已校验过一次，这里保证不越界即可（返回固定头总长）
            var p = 1
            while (p < raw.size && p <= 4) {
                val b = raw[p++].toInt() and 0xFF
                if ((b and 0x80) == 0) break
            }
            return p
        }
    }
}
