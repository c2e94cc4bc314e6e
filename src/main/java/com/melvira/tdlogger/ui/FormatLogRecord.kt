/*
 * Wraps LogRecord.format as a reusable function object returning CharSequence.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.log.LogRecord

/** 日志条目格式化为文本。 */
internal object FormatLogRecord : (LogRecord) -> CharSequence {
    override fun invoke(it: LogRecord): CharSequence = it.format()
}
