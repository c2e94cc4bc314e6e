package com.melvira.tdlogger.ui

/** 5 种下载模式。 */
enum class DownloadMode(val label: String) {
    /**
     * Each label is the text shown for its mode.
     */
    ALL("下载全部数据"),
    NEW("下载最新数据"),
    LATEST("下载最新若干条"),
    RANGE("下载指定记录号"),
    PERIOD("按时间段下载"),
    ;
}
