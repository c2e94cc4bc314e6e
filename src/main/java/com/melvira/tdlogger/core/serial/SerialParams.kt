/*
 * Holds serial line settings and renders them as text such as "921600 8N1". The companion lists
 * the allowed values and maps the numeric parity and stop-bit codes to frame letters.
 */
package com.melvira.tdlogger.core.serial

/**
 * 串口通信参数（波特率 / 数据位 / 停止位 / 校验位）。
 */
data class SerialParams(
    val baudRate: Int = 921_600,
    val dataBits: Int = 8,
    /** 1=1 / 3=1.5 / 2=2 */
    val stopBits: Int = 1,
    /** 0=无 / 1=奇 / 2=偶 / 3=标记 / 4=空格*/
    val parity: Int = 0,
) {
    /** 帧格式简写，例：8N1 / 8E1 / 7O2 / 8N1.5 */
    val frame: String get() = "$dataBits${parityLetter(parity)}${stopLetter(stopBits)}"

    /** 波特率 + 帧格式，例：921600 8N1 */
    val display: String get() = "$baudRate $frame"

    companion object {
        val BAUDS = listOf(1_200, 2_400, 4_800, 9_600, 19_200, 38_400, 57_600, 115_200, 230_400, 460_800, 921_600)
        val DATA_BITS = listOf(5, 6, 7, 8)
        /** 停止位 (值, 帧格式字母)：1=1 / 3=1.5 / 2=2 */
        val STOP_BITS = listOf(1 to "1", 3 to "1.5", 2 to "2")
        val PARITIES = listOf(0 to "无", 1 to "奇", 2 to "偶", 3 to "标记", 4 to "空格")

        /**
         * Any unknown parity code falls back to "N", so parity 5 with 8 data bits renders as 8N1.
         */
        fun parityLetter(p: Int) = when (p) { 1 -> "O"; 2 -> "E"; 3 -> "M"; 4 -> "S"; else -> "N" }
        /**
         * Stop code 3 renders as "1.5", and any unknown code renders as "1".
         */
        fun stopLetter(s: Int) = when (s) { 2 -> "2"; 3 -> "1.5"; else -> "1" }
    }
}
