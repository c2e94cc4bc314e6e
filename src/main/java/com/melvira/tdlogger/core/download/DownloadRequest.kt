package com.melvira.tdlogger.core.download

/** Parameters for one download and export job. */
data class DownloadRequest(
    val tables: List<String>,
    val kind: DownloadKind,
    val latestCount: Int = 0,
    val fromRecord: Int = 0,
    val toRecord: Int = 0,
    val startTime: String = "",
    val endTime: String = "",
    val writeMode: CsvWriteMode = CsvWriteMode.OVERWRITE,
    val batchBytes: Int = 16 * 1024,
    val budgetBytes: Long = 0,
    val prefix: String,
    val stationName: String = "",
    val deviceName: String = "",
    val modelLabel: String = "",
    /** IMEI of this station, if known. */
    val imei: String? = null,
)
