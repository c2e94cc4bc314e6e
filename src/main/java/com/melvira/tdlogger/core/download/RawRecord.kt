package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.protocol.FirmwareCaps
import com.melvira.tdlogger.core.protocol.RecordTime

/**
 * One decoded data record: position + the split timestamp and raw text field
 * values. Timestamp text is computed on demand.
 */
data class RawRecord(
    val recordNo: Int,
    val sec: Long,
    val msec: Int,
    val crcOk: Boolean,
    val values: List<String>,
    /** Pre-formatted device time; set on the ASCII path. */
    val deviceTime: String? = null,
) {
    /**
     * The ASCII path's preformatted device time takes precedence; otherwise sec and msec are
     * formatted per caps.usesLocalTimestamp.
     */
    fun timeText(caps: FirmwareCaps, withMillis: Boolean): String =
        deviceTime ?: RecordTime.format(sec, msec, caps.usesLocalTimestamp, withMillis)
}
