/*
 * Holds a download result; totalRecords and files are recomputed from outcomes on each access, and
 * files skips null paths.
 */
package com.melvira.tdlogger.core.download

/**
 * 下载结果。
 *  - ok：是否成功。
 *  - cancelled：是否被取消。
 *  - outcomes：每表一行结果（含失败表）。
 */
data class DownloadReport(
    val ok: Boolean,
    val cancelled: Boolean,
    val outcomes: List<TableOutcome>,
    val message: String,
    val bytes: Long = 0L
) {
    val totalRecords: Int get() = outcomes.sumOf { it.records }
    val files: List<String> get() = outcomes.mapNotNull { it.path }
}
