package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.datafile.ColumnStats
import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.core.datafile.DataFileStats
import kotlinx.coroutines.CoroutineScope

// Coroutine body that computes the per-column statistics of a file
private class FileStatsColumnsLambda(
    private val file: CsvDataFile
) : suspend (CoroutineScope) -> List<ColumnStats> {
    /**
     * The scope is unused; the result depends only on the file.
     */
    override suspend operator fun invoke(
        scope: CoroutineScope
    ): List<ColumnStats> = DataFileStats.columns(file)
}
