package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.protocol.Crc16

/**
 * 固件升级协议的纯帧构造器。
 *
 * 帧格式：
 *  * 握手：ASCII 型号名 + `0x00`，重复 HANDSHAKE_REPEAT 次。
 *  * 擦除：`[01][01][FW_LEN 24 LE][PKT_COUNT 16 LE][PKT_LEN 16 LE][CRC2 LE]`。
 *  * 启动应用程序：`[01][02][00 ×7][CRC2 LE]`。
 *  * 数据帧：`[55][AA][DATA ×len][CRC2 LE]`。
 *  * 应答帧（设备→应用，[RESPONSE_LEN] 字节）：`[55][AA][CODE 16 LE][CRC2 LE]`，即两字节 [FirmwareResp] 代码的数据帧。
 */
object FirmwareProtocol {
    /** 默认数据包长度（字节） */
    const val DEFAULT_PACKET_LEN = 1024

    /** 固件长度上限（24 位 LE 字段） */
    const val MAX_APP_BYTES = 0xFFFFFF

    const val FW_CMD = 0x01
    const val FW_SUB_ERASE = 0x01
    const val FW_SUB_START_APP = 0x02
    const val FW_DATA_SYNC0 = 0x55
    const val FW_DATA_SYNC1 = 0xAA

    /** 每个握手帧后的结束字节 */
    const val HANDSHAKE_TERMINATOR = 0x00
    const val HANDSHAKE_REPEAT = 3

    /** 应答帧长度（字节） */
    const val RESPONSE_LEN = 6

    /** Modbus CRC-16：初始化 0xFFFF, reflected poly 0xA001, LSB优先（low byte first on the wire). */
    fun crc16(data: ByteArray, from: Int = 0, to: Int = data.size): Int = Crc16.modbus(data, from, to)

    /** 一个握手帧：修剪后的 ASCII 型号名（不含结束字节）。*/
    fun handshakeFrame(model: String): ByteArray {
        val m = model.trim()
        require(m.isNotEmpty()) { "握手型号为空" }
        return m.toByteArray(Charsets.US_ASCII)
    }

    /** 重复 `repeat` 次的握手数据，每帧后跟 `HANDSHAKE_TERMINATOR`。 */
    fun handshakeBurst(model: String, repeat: Int = HANDSHAKE_REPEAT): ByteArray {
        val frame = handshakeFrame(model)
        require(repeat >= 1) { "握手重复次数必须 ≥1" }
        // Frame plus terminator, e.g. "DL800" gives 6 bytes per unit and 18 bytes for three
        // repeats.
        val unit = frame.size + 1
        val out = ByteArray(unit * repeat)
        for (i in 0 until repeat) {
            val at = i * unit
            frame.copyInto(out, at)
            out[at + frame.size] = HANDSHAKE_TERMINATOR.toByte()
        }
        return out
    }

    /**
     * 验证固件字节和数据包长度；返回数据包计数和尾包长度。
     * 非法输入 → `IllegalArgumentException`。
     */
    fun planPackets(appBytes: Int, packetLen: Int = DEFAULT_PACKET_LEN): PacketPlan {
        require(appBytes > 0) { "固件字节数必须为正" }
        require(appBytes <= MAX_APP_BYTES) {
            "固件 $appBytes 字节超出协议上限（16777215）"
        }
        require(packetLen in 1..0xFFFF) { "包长度 $packetLen 不合法" }
        // Ceiling division, e.g. 2500 bytes at 1024 gives 3 packets with a last packet of 452. The
        // bounds above keep the sum within Int range.
        val count = (appBytes + packetLen - 1) / packetLen
        val last = appBytes - (count - 1) * packetLen
        return PacketPlan(appBytes, packetLen, count, last)
    }

    /** 擦除命令帧：`[01][01][FW_LEN 24 LE][PKT_COUNT 16 LE][PKT_LEN 16 LE][CRC2 LE]`. */
    fun eraseCommand(appBytes: Int, packetLen: Int = DEFAULT_PACKET_LEN): ByteArray {
        val plan = planPackets(appBytes, packetLen)
        // 2 command bytes + 3 length + 2 count + 2 packet length = 9 bytes, and 11 bytes with the
        // CRC.
        val body = ByteArray(9)
        body[0] = FW_CMD.toByte()
        body[1] = FW_SUB_ERASE.toByte()
        body.putLe(2, plan.appBytes, 3)      // FW_LEN 24-bit LE
        body.putLe(5, plan.packetCount, 2)   // PKT_COUNT
        body.putLe(7, plan.packetLen, 2)     // PKT_LEN
        return body.withCrc()
    }

    /** 启动应用程序命令帧：`[01][02][00 ×7][CRC2 LE]`. */
    fun startAppCommand(): ByteArray = ByteArray(9).apply {
        // Bytes 2..8 stay zero from allocation and form the seven padding bytes.
        this[0] = FW_CMD.toByte()
        this[1] = FW_SUB_START_APP.toByte()
    }.withCrc()

    /**
     * 数据帧：`[55][AA][DATA X LEN][CRC2 LE]`。
     * CRC 覆盖 `55 AA` 报头与数据。
     */
    fun dataFrame(firmware: ByteArray, offset: Int, len: Int): ByteArray {
        require(len > 0) { "数据帧内容为空" }
        val body = ByteArray(2 + len)
        body[0] = FW_DATA_SYNC0.toByte()
        body[1] = FW_DATA_SYNC1.toByte()
        // Throws if offset + len runs past the end of firmware.
        firmware.copyInto(body, 2, offset, offset + len)
        return body.withCrc()
    }

    /** 解析应答帧 `[55][AA][CODE 16 LE][CRC2 LE]`；报头或 CRC 不符时 crcOk 为 false。 */
    fun parseResponse(reply: ByteArray): FirmwareFrame {
        val raw = (reply[2].toInt() and 0xFF) or ((reply[3].toInt() and 0xFF) shl 8)
        val crc = (reply[4].toInt() and 0xFF) or ((reply[5].toInt() and 0xFF) shl 8)
        val ok = reply[0] == FW_DATA_SYNC0.toByte() && reply[1] == FW_DATA_SYNC1.toByte() && crc16(reply, 0, 4) == crc
        return FirmwareFrame(FirmwareResp.of(raw), raw, ok, reply.joinToString(" ", transform = hexText))
    }

    private fun ByteArray.withCrc(): ByteArray {
        val crc = crc16(this)
        // copyOf appends two zero bytes; inside also, size still refers to the original body, so
        // the CRC lands in the last two slots.
        return copyOf(size + 2).also {
            // The CRC goes low byte first, then high byte.
            it[size] = (crc and 0xFF).toByte()
            it[size + 1] = ((crc ushr 8) and 0xFF).toByte()
        }
    }

    private fun ByteArray.putLe(offset: Int, value: Int, width: Int) {
        // Higher bytes beyond width are dropped silently.
        for (i in 0 until width) this[offset + i] = ((value ushr (i * 8)) and 0xFF).toByte()
    }
}
