package com.melvira.tdlogger.core

import java.nio.charset.Charset

/**
 * 原始字节 → 可读文本，文本只是辅助显示。
 *
 * 解码策略：先 UTF-8；若出现替换符（U+FFFD），回退 GB18030。
 * 控制符（STX/ETX 除外，原样保留）替换为 "·" 供阅读。
 */
object TextCodec {
    fun decode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val utf8 = String(bytes, Charsets.UTF_8)
        // Any U+FFFD triggers the fallback, even one present in the input; without GB18030, UTF-8
        // text is kept.
        val text = if (utf8.indexOf('\uFFFD') >= 0) {
            runCatching { String(bytes, Charset.forName("GB18030")) }.getOrDefault(utf8)
        } else {
            utf8
        }
        return sanitize(text)
    }

    /** 丢弃 CR、LF 转空格、STX/ETX 原样，其余控制符 → "·"，其他字符保留。 */
    private fun sanitize(s: String): String = buildString(s.length) {
        for (c in s) when {
            c == '\u0002' -> append('\u0002')   // STX 原样
            c == '\u0003' -> append('\u0003')   // ETX
            // Dropping CR makes CRLF yield one space, not two.
            c == '\r' -> Unit                   // CR 丢弃
            c == '\n' -> append(' ')            // LF 视作空格
            // Tab and other C0 codes plus DEL become dots.
            c.code < 0x20 || c.code == 0x7F -> append('·') // 其他控制符点占位
            else -> append(c)
        }
    }
}
