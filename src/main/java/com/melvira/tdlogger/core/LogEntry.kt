package com.melvira.tdlogger.core

/**
 * 一条日志：原始字节在 [hex]（空格分隔的 "AA 1B 2C"）；
 * [text] 是可读文本。
 *
 * @param id 条目 ID
 * @param binary 二进制标记
 */
data class LogEntry(
    val id: Long,
    val time: String,
    val dir: LogDir,
    val text: String,
    val hex: String,
    val binary: Boolean = false,
)
