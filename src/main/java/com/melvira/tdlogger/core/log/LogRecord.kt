/*
 * Holds one log entry; format renders it as one line, "MM-dd HH:mm:ss.SSS I/tag  message", for
 * both the file and the dump.
 */
package com.melvira.tdlogger.core.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogRecord(
    val at: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
) {
    fun format(): String =
        "${STAMP.format(Date(at))} ${level.mark}/$tag  $message"

    private companion object {
        val STAMP = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
    }
}
