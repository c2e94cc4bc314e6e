/*
 * Cuts a byte stream into entries, ending an entry at each CR or LF and holding any unterminated
 * tail in pending. The tail is released by takeQuiet once no packet has arrived for quietMs, or at
 * once by takePending. reset clears the tail, the clock and the CR state together.
 */
package com.melvira.tdlogger.core.serial

import java.io.ByteArrayOutputStream

/**
 * 把收到的字节按行结束符/静默规则拼成一条条「条目」。
 * CR 或 LF 都当作行结束，CRLF 只算一次；没有行结束符的尾巴等静默后再交付。
 */
class RxAssembler(private val quietMs: Long = 200L, private val maxLine: Int = 4096) {
    private val pending = ByteArrayOutputStream()
    private var lastRxAt = 0L
    /**
     * Kept across feed calls, so a CRLF split between packets ("a\r" then "\nb") still ends only
     * one entry.
     */
    private var lastWasCR = false

    /** 当前收到一半的字节数。 */
    val pendingSize: Int get() = pending.size()

    /** 收到一半的字节拷贝，不会取走。 */
    fun peekPending(): ByteArray = pending.toByteArray()

    companion object {
        /** CR/LF 都当作终止，CRLF 吞掉第二个。 */
        private const val CR: Byte = '\r'.code.toByte()
        private const val LF: Byte = '\n'.code.toByte()
    }

    fun reset() {
        pending.reset()
        lastRxAt = 0L
        lastWasCR = false
    }

    /**
     * 灌入一包字节，返回这包里完成的条目（可能为空）。未完成的留存等下一包。
     * [now] 注入时钟，让静默判断可测。
     */
    fun feed(bytes: ByteArray, now: Long = System.currentTimeMillis()): List<ByteArray> {
        if (bytes.isEmpty()) return emptyList()
        // Only non-empty packets refresh the clock, so empty feeds never delay takeQuiet.
        lastRxAt = now
        val out = ArrayList<ByteArray>(4)
        var start = 0
        for (i in bytes.indices) {
            val b = bytes[i]
            if (lastWasCR) {
                lastWasCR = false
                if (b == LF) {                      // CRLF 吞掉 LF
                    start = i + 1
                    continue
                }
            }
            if (b == CR || b == LF) {
                // Bytes before the terminator join whatever earlier packets left, so an entry can
                // span packets, and "a\n\nb" yields "a" and an empty entry.
                pending.write(bytes, start, i - start)
                out += takePendingBytes()
                start = i + 1
                if (b == CR) lastWasCR = true
            }
        }
        if (start < bytes.size) pending.write(bytes, start, bytes.size - start)
        // 超长条目按 maxLine 分块交付，剩余部分留在 pending
        while (pending.size() >= maxLine) {
            val whole = pending.toByteArray()
            out += whole.copyOfRange(0, maxLine)
            pending.reset()
            pending.write(whole, maxLine, whole.size - maxLine)
        }
        return out
    }

    /** 线路静默满 quietMs 后才交付留存字节，否则返回 null。 */
    fun takeQuiet(now: Long = System.currentTimeMillis()): ByteArray? {
        if (pending.size() == 0) return null
        // With quietMs 200 and the last packet at 1000, a call at 1199 returns null and a call at
        // 1200 returns the bytes.
        if (now - lastRxAt < quietMs) return null
        return takePendingBytes()
    }

    /** 不论静默直接取出留存字节，没有则返回 null。 */
    fun takePending(): ByteArray? {
        if (pending.size() == 0) return null
        return takePendingBytes()
    }

    private fun takePendingBytes(): ByteArray {
        val bytes = pending.toByteArray()
        pending.reset()
        return bytes
    }
}
