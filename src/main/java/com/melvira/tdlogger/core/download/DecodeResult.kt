package com.melvira.tdlogger.core.download

/** 一次解码结果。 */
data class DecodeResult(
    val records: List<RawRecord>,
    val badCrc: Int,
    val leftoverBytes: Int   // 残余未解析字节（>0 即截断）
) { val truncated: Boolean get() = leftoverBytes > 0 }
