package com.melvira.tdlogger.core.download

/**
 * Per-table marker of where the last download ended.
 *
 * @param record the last record number ([RawRecord.recordNo]) written.
 * @param file the CSV name that record was written to, if known.
 */
data class DownloadWatermark(val record: Int, val file: String? = null)
