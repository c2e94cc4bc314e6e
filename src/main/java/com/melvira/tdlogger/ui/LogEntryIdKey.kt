/*
 * Maps each LogEntry to its id, returned as an Any-typed key.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.LogEntry

internal object LogEntryIdKey : (LogEntry) -> Any {
    override fun invoke(it: LogEntry): Any = it.id
}
