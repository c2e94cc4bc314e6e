/*
 * Collects bytes from arbitrary chunks into one buffer and calls onLine with the decoded text at
 * each LF. Because the buffer persists across push calls, a line split over several chunks is
 * joined. reset and dropPartial both clear the buffer.
 */
package com.melvira.tdlogger.core.protocol

import com.melvira.tdlogger.core.TextCodec

import java.io.ByteArrayOutputStream

/**
 * 把任意切片合成整行文字（纯 JVM，平台无关）。
 *
 * 一行可能被切散到多个切片里。行以 `\n` 结束，`\r` 一律忽略；
 * 空行不会回调。单行超过 [maxLine] 字节时丢弃已累积的内容。
 */
class LineAssembler(private val maxLine: Int = 64 * 1024) {

    private val buffer = ByteArrayOutputStream(256)

    fun reset() {
        buffer.reset()
    }

    /** 清空已累积的部分行。 */
    fun dropPartial() {
        buffer.reset()
    }

    /** 喂入一片字节，每攒出一整行调用一次 [onLine]。 */
    fun push(chunk: ByteArray, onLine: (String) -> Unit) {
        for (byte in chunk) {
            val b = byte.toInt() and 0xFF
            when (b) {
                0x0A -> flush(onLine)
                // A CR is dropped anywhere in the line, not only before an LF.
                0x0D -> Unit // CR 忽略
                else -> {
                    buffer.write(b)
                    // Past the limit, the partial line is discarded and accumulation restarts, so
                    // its tail later arrives as a shorter line.
                    if (buffer.size() > maxLine) buffer.reset() // 防失步时无终止符打爆内存
                }
            }
        }
    }

    private fun flush(onLine: (String) -> Unit) {
        // Consecutive LFs, or a line made only of CRs, produce no callback.
        if (buffer.size() == 0) return
        val text = TextCodec.decode(buffer.toByteArray())
        buffer.reset()
        onLine(text)
    }
}
