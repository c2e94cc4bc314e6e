package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.datafile.ColumnStats
import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.core.datafile.DataFileStats
import kotlinx.coroutines.CoroutineScope

// Coroutine body that computes the per-column statistics of a file
/**
     * The scope is unused; the result depends only on the file.
     */
internal fun FileStatsColumns(
    file: CsvDataFile
): suspend (CoroutineScope) -> List<ColumnStats> = { scope ->
        DataFileStats.columns(file)
}
