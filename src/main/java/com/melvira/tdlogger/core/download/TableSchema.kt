package com.melvira.tdlogger.core.download

/**
 * How to read one table's records.
 */
data class TableSchema(
    val table: String,
    val columns: List<Column>,
    val fieldTypes: List<String>, // per-column record type (drives RecordTypes.decode)
    val recordLength: Int,
    val msOption: Boolean
) {
    /** Bytes in each record before the data fields. */
    val headerBytes: Int
        get() = 12
    /**
     * Space left for data fields after the 12 header bytes, e.g. a record length of 20 leaves 8.
     */
    val dataBytes: Int
        get() = recordLength - headerBytes
}
