/*
 * Turns user input into bytes to send. Plain text becomes UTF-8 followed by the chosen line
 * ending, while HEX text is parsed in digit pairs and sent with no ending.
 */
package com.melvira.tdlogger.core.serial

/**
 * 串口发送载荷构建（纯函数，无 Android 依赖）。
 * - 文本模式：原串 + 行尾（无/CR/LF/CRLF）→ UTF-8 字节
 * - HEX 模式：逐字节解析（支持 0x / , ; : / 空白 分隔），非法输入返回 null
 * 行尾仅对文本模式生效；HEX 按输入字节原样发送。
 */
object TxPayload {

    /** 0无 1CR 2LF 3CRLF */
    fun tailBytes(tail: Int): ByteArray = when (tail) {
        1 -> byteArrayOf(0x0D)
        2 -> byteArrayOf(0x0A)
        3 -> byteArrayOf(0x0D, 0x0A)
        else -> ByteArray(0)
    }

    sealed interface Result {
        class Ok(val bytes: ByteArray) : Result
        object Empty : Result
        object BadHex : Result
    }

    fun build(text: String, hex: Boolean, tail: Int): Result {
        // Empty input is rejected before the mode is checked, so a bare line ending is never sent
        // on its own.
        if (text.isEmpty()) return Result.Empty
        if (hex) {
            val data = parseHex(text) ?: return Result.BadHex
            return Result.Ok(data)
        }
        return Result.Ok(text.toByteArray(Charsets.UTF_8) + tailBytes(tail))
    }

    /** HEX 文本 → 字节；空、长度为奇数或含非法字符返回 null。 */
    fun parseHex(text: String): ByteArray? {
        // Separators are stripped first, so "0x0A, 0b" becomes "0A0b", which yields bytes 0x0A and
        // 0x0B.
        val s = text.replace("0x", "", ignoreCase = true).replace(Regex("[\\s,;:]+"), "")
        if (s.isEmpty() || s.length % 2 != 0) return null
        if (!s.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
        // toByte wraps values above 127, so "FF" becomes byte -1.
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
