package com.melvira.tdlogger.core.download

/** Outcome of pulling one table to a file. */
data class TableOutcome(
    val table: String,
    val ok: Boolean,
    val records: Int = 0,
    val fromRecord: Int = 0,
    val toRecord: Int = 0,
    val firstTime: String? = null,
    val lastTime: String? = null,
    val path: String? = null,
    val note: String? = null,
    val error: String? = null
)
