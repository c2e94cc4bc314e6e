/*
 * Decodes a file byte stream chunk by chunk, folding CRLF into LF. In framed mode it also drops
 * the leading 0x03 bytes and one following 0x02. Callers should call reset before each new file,
 * feed the arriving chunks in order, then call finish to emit a CR still held at the end. The
 * atStart and pendingCr state carries across feed calls for this reason. stripTrailer separately
 * removes one final 0x03 from framed bytes.
 */
package com.melvira.tdlogger.core.protocol

import java.io.ByteArrayOutputStream

/**
 * 文件字节流的流式解码（纯 JVM，平台无关）。
 *
 * - 帧模式下，文件开头的 0x03 字节全部丢弃，随后的一个 0x02 也丢弃
 * - `\r\n` 折成 `\n`，孤立的 `\r` 原样保留
 *
 * 由于 `\r` 可能落在切片末尾，需要跨切片保留状态，因此设计成对象而非一次性函数。
 */
class FileStreamDecoder(private val framed: Boolean = false) {
    /**
     * Stays true only while the framed prefix is still being consumed; any byte other than 0x03
     * clears it.
     */
    private var atStart = true
    // 观察到 \r 但还不知道它是 \r\n 的一半还是孤立 \r：攒住、等下一个字节定案。
    private var pendingCr = false

    /** 切换到新文件：清掉「刚开始接收」与 CR 观察状态。 */
    fun reset() {
        atStart = true
        pendingCr = false
    }

    /** 解码一段到达字节；本段没有可输出的字节时返回空数组。 */
    fun feed(chunk: ByteArray): ByteArray {
        if (chunk.isEmpty()) return EMPTY
        val out = ByteArrayOutputStream(chunk.size)
        for (byte in chunk) {
            val b = byte.toInt() and 0xFF
            if (framed && atStart) {
                // 帧前导：开头的 0x03 与其后的一个 0x02 不是文件内容。
                if (b == 0x03) continue
                if (b == 0x02) { atStart = false; continue }
                // Any other first byte ends the prefix and is kept as content, so 03 03 41 yields
                // 41.
                atStart = false
            }
            if (pendingCr) {
                pendingCr = false
                if (b == 0x0A) {
                    out.write(0x0A)
                    continue
                }
                // A held CR not followed by LF is written before the current byte, which is then
                // handled normally, so CR CR LF yields CR LF.
                out.write(0x0D)
            }
            if (b == 0x0D) {
                pendingCr = true
                continue
            }
            out.write(b)
        }
        return if (out.size() == 0) EMPTY else out.toByteArray()
    }

    /** 收尾：排空末位悬挂的 CR。无残留返回空。 */
    fun finish(): ByteArray {
        if (!pendingCr) return EMPTY
        pendingCr = false
        return byteArrayOf(0x0D)
    }

    companion object {
        private val EMPTY = ByteArray(0)

        /** 帧模式下剥掉末尾的一个 0x03 字节；其余情况原样返回。 */
        fun stripTrailer(bytes: ByteArray, framed: Boolean): ByteArray {
            if (!framed || bytes.isEmpty() || bytes.last() != 0x03.toByte()) return bytes
            return bytes.copyOf(bytes.size - 1)
        }
    }
}
