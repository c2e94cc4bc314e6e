/*
 * Lists the five download choices offered in the UI, each with a display label, and maps each
 * choice onto the download engine's kind.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.download.DownloadKind

/** 5 种下载模式。 */
enum class DownloadMode(val label: String) {
    ALL("下载全部数据"),
    NEW("下载最新数据"),
    LATEST("下载最新若干条"),
    RANGE("下载指定记录号"),
    PERIOD("按时间段下载"),
    ;
}

/** 界面的下载模式 → 下载引擎的方式。 */
fun DownloadMode.toKind(): DownloadKind = when (this) {
    DownloadMode.ALL -> DownloadKind.ALL
    // Two names change here: NEW becomes INCREMENTAL and LATEST becomes LATEST_N.
    DownloadMode.NEW -> DownloadKind.INCREMENTAL
    DownloadMode.LATEST -> DownloadKind.LATEST_N
    DownloadMode.RANGE -> DownloadKind.RANGE
    DownloadMode.PERIOD -> DownloadKind.PERIOD
}
