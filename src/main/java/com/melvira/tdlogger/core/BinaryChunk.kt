package com.melvira.tdlogger.core

/**
 * 二进制块：bytes 为块数据，expected 为期望长度；bytes 达到期望长度即视为完整。
 * rawSize 与 bytes.size 分开记录，默认等于 bytes.size。
 */
data class BinaryChunk(
    val bytes: ByteArray,
    val expected: Int,
    /** 从原始流头到本块尾的累计字节数。 */
    val rawSize: Int = bytes.size,
) {
    /**
     * Overshoot counts as complete; expected 0 makes even an empty chunk complete.
     */
    val complete: Boolean get() = bytes.size >= expected
}
