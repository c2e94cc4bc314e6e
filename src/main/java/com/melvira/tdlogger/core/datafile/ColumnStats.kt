package com.melvira.tdlogger.core.datafile

/** Stats for one column of a data file. */
data class ColumnStats(
    val name: String,
    val unit: String,
    val samples: Int,    // parseable numbers
    val blank: Int,      // empty cells
    val invalid: Int,    // non-empty but unparseable
    val min: Double?,
    val max: Double?,
    val mean: Double?,
    val median: Double?,
    val std: Double?,
)
