/*
 * Picks the request size for each file-stream slice on local or cloud connections, and checks
 * whether a small byte block is readable text; both functions are stateless.
 */
package com.melvira.tdlogger.core.protocol

/**
 * 文件字节流切片与内容辨别（纯 JVM，平台无关）。
 *
 * - [want] 续包长度：不超过切片且不越过文件末尾，最后一包自动只拉剩余字节
 * - [asTextHint] 判定一段字节是不是短小的可见文本
 */
object FileChunks {

    /** 本机连接的切片长度。 */
    const val SLICE_LOCAL = 1024

    /** 云连接的切片长度。 */
    const val SLICE_CLOUD = 6144

    /** 当前连接方式应取的文件字节流切片长度。 */
    fun sliceSize(cloud: Boolean): Int = if (cloud) SLICE_CLOUD else SLICE_LOCAL

    /**
     * 续包要拉多少字节；返回 0 表示已收满或参数无意义。
     * 永远不会请求超过切片的量，也不会请求越过文件末尾的量。
     */
    fun want(total: Int, offset: Int, slice: Int): Int {
        // Zero means nothing to request: the offset is at or past the end, or the total or slice
        // is not positive.
        if (total <= 0 || slice <= 0 || offset >= total) return 0
        // Example: total 2500, offset 2048, slice 1024 requests 452, which is exactly the
        // remaining bytes.
        return minOf(slice, total - offset)
    }

    /**
     * 若这段字节是短文本（≤64 字节，仅可见 ASCII 与 CR/LF）就返回去掉首尾空白的文本；
     * 否则（或去空白后为空）返回 null。
     */
    fun asTextHint(bytes: ByteArray): String? {
        if (bytes.isEmpty() || bytes.size > 64) return null
        // Each byte is masked to 0..255 so high bytes are not negative; only LF, CR and printable
        // ASCII pass.
        val textLike = bytes.all { val b = it.toInt() and 0xFF; b == 0x0A || b == 0x0D || b in 0x20..0x7E }
        return if (textLike) String(bytes, Charsets.UTF_8).trim().ifEmpty { null } else null
    }
}
