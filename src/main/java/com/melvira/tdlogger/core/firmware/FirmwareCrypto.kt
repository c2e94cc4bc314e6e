/*
 * Recognises and normalises firmware images. prepare first checks the raw bytes for a plausible
 * vector table with looksLikePlain; only if that fails does it XOR-decode them and check again,
 * reporting which shape matched. looksLikePlain reads little-endian words through readLe32 and
 * compares them with the SRAM and Flash bounds declared at the end of the object.
 */
package com.melvira.tdlogger.core.firmware

/**
 * 固件文件的 XOR 编/解码（XOR 自逆）。
 */
internal object FirmwareCrypto {
    /** XOR 密钥（占位，需替换为实际密钥）。 */
    private val KEY = intArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    )

    /** XOR 编/解码（自逆）。空输入返回空数组。 */
    fun xor(data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        // The key repeats every KEY.size bytes, so byte i uses KEY[i % KEY.size]. Because of this,
        // applying xor twice returns the input.
        for (i in data.indices) out[i] = (data[i].toInt() xor KEY[i % KEY.size]).toByte()
        return out
    }

    /** 判断是否为原始固件：首字为 SRAM 范围内的栈指针，随后两个向量（最低位清零后）落在 Flash 范围内。 */
    fun looksLikePlain(data: ByteArray): Boolean {
        // Three 32-bit words are read, so input shorter than 12 bytes is rejected before readLe32
        // could index past the end.
        if (data.size < 12) return false
        val sp = readLe32(data, 0)
        val plausibleSp = sp in SRAM_MIN..SRAM_MAX
        if (!plausibleSp) return false
        return listOf(4, 8).all { off ->
            val h = readLe32(data, off) and 0xFFFFFFFEL
            h in FLASH_MIN..FLASH_MAX
        }
    }

    /** 固件数据规整结果：shape=识别出的数据形态，bytes=规整后的固件镜像。 */
    data class Prepared(val shape: Shape, val bytes: ByteArray)

    /** 固件数据形态及其显示文案。 */
    enum class Shape(val label: String) {
        PLAIN("固件文件"),
        ENCODED("固件文件"),
        UNKNOWN("固件文件（格式未识别）")
    }

    /**
     * 识别并规整固件数据：已是原始固件直接透传，否则 XOR 解码后再判断；
     * 都不符即 [Shape.UNKNOWN]（透传原始字节）。
     */
    fun prepare(data: ByteArray): Prepared = when {
        looksLikePlain(data) -> Prepared(Shape.PLAIN, data)
        else -> {
            val dec = xor(data)
            // When neither form looks plain, the original bytes are returned, not the decoded
            // ones.
            if (looksLikePlain(dec)) Prepared(Shape.ENCODED, dec) else Prepared(Shape.UNKNOWN, data)
        }
    }

    private const val SRAM_MIN = 0x2000_0000L
    private const val SRAM_MAX = 0x2008_0000L
    private const val FLASH_MIN = 0x0800_0000L
    private const val FLASH_MAX = 0x0810_0000L

    private fun readLe32(d: ByteArray, off: Int): Long =
        (d[off].toLong() and 0xFF) or
            ((d[off + 1].toLong() and 0xFF) shl 8) or
            ((d[off + 2].toLong() and 0xFF) shl 16) or
            ((d[off + 3].toLong() and 0xFF) shl 24)
}
