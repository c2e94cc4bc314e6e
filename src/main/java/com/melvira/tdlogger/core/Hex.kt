/*
 * Converts bytes to uppercase hex text and back. encode writes two digits per byte between
 * separators, while parse strips common decorations and reads digit pairs. parse returns null for
 * empty, odd-length or non-hex input.
 */
package com.melvira.tdlogger.core

import java.io.IOException

/**
 * 十六进制格式化/解析（纯函数，可单测）。
 */
object Hex {
    private const val DIGITS = "0123456789ABCDEF"

    /**
     * 字节数组 → "AA 1B 2C"（默认空格分隔）。
     * @param separator 分隔符
     */
    fun encode(bytes: ByteArray, separator: Char = ' '): String {
        if (bytes.isEmpty()) return ""
        val sb = StringBuilder(bytes.size * 3)
        for (i in bytes.indices) {
            if (i > 0) sb.append(separator)
            // Masking maps negative bytes into 0..255, e.g. -1 becomes 255, which encodes as "FF".
            val b = bytes[i].toInt() and 0xFF
            sb.append(DIGITS[b ushr 4]).append(DIGITS[b and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 十六进制字符串 → 字节数组。容错：忽略 "0x"、逗号、空白、横杠、冒号。
     * 非法返回 null。
     */
    @Throws(IOException::class)
    fun parse(text: String): ByteArray? {
        // Removes "0x" anywhere in the text, so "0x1A, 0x2B" becomes "1A2B".
        val clean = text.replace("0x", "", ignoreCase = true)
            .filter { !it.isWhitespace() && it != ',' && it != '-' && it != ':' }
        if (clean.isEmpty()) return null
        if (clean.length % 2 != 0) return null // 奇数长度视为非法
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(clean[2 * i], 16)
            val lo = Character.digit(clean[2 * i + 1], 16)
            // Character.digit gives -1 for any non-hex char such as "G", so parsing stops and
            // returns null.
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
}
