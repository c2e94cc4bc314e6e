/*
 * Converts program text to and from the device format, where lines are separated by 0x03 instead
 * of newlines. It also gives line and packet counts and a file-name check; all functions are
 * stateless.
 */
package com.melvira.tdlogger.core.protocol

import java.io.ByteArrayOutputStream

/**
 * 程序正文的线路编码（纯 JVM，平台无关）。
 *
 * - 设备侧正文的行分隔符是 0x03，不是 CR/LF
 * - 按 [MAX_PACKET] 字节分包
 */
object ProgramCodec {

    /** 设备侧正文内的行分隔符。 */
    const val LINE_MARKER: Byte = 0x03

    /** 单包最大字节数。 */
    const val MAX_PACKET = 1024

    /** 把 [text] 编成设备侧字节：换行统一为 `\n`，再把 `\n` 换成 [LINE_MARKER]。 */
    fun encodeBody(text: String): ByteArray {
        // CRLF is replaced first so it becomes one newline; replacing a lone CR first would turn
        // CRLF into two.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val bytes = normalized.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(bytes.size)
        for (b in bytes) {
            // UTF-8 multibyte sequences never contain the byte 0x0A, so only real newlines become
            // the marker.
            out.write(if (b == 0x0A.toByte()) LINE_MARKER.toInt() else b.toInt() and 0xFF)
        }
        return out.toByteArray()
    }

    /** 设备侧字节 → UTF-8 正文（0x03 → `\n`）。 */
    fun decodeBody(bytes: ByteArray): String =
        String(bytes.map { if (it == LINE_MARKER) 0x0A.toByte() else it }.toByteArray(), Charsets.UTF_8)

    /** 行数（含末行）。 */
    fun lineCount(text: String): Int = if (text.isEmpty()) 0 else text.count { it == '\n' } + 1

    /** 按 [MAX_PACKET] 分包所需的包数。 */
    fun packetCount(totalBytes: Int): Int =
        if (totalBytes <= 0) 0 else (totalBytes + MAX_PACKET - 1) / MAX_PACKET

    /** 校验文件名；合法返回 null，否则返回错误提示。 */
    fun validateFileName(name: String): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "文件名不能为空"
        if (trimmed.length > 64) return "文件名过长"
        if (!Regex("[A-Za-z0-9_.-]+").matches(trimmed)) {
            return "文件名只能包含字母、数字、下划线、点和短横线"
        }
        return null
    }
}
