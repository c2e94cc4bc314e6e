package com.melvira.tdlogger.core.protocol

/**
 * MODBUS (poly 0xA001, init 0xFFFF) CRC-16 over the range [from, to). Returns: a 16-bit integer.
 */
object Crc16 {
    fun modbus(data: ByteArray, from: Int = 0, to: Int = data.size): Int {
        var crc = 0xFFFF
        // An empty range, such as from == to, returns the initial 0xFFFF unchanged.
        for (i in from until to) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0xA001
            }
        }
        return crc and 0xFFFF
    }
}
