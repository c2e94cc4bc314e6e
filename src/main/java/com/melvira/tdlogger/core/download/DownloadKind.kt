package com.melvira.tdlogger.core.download

/** 下载方式。 */
enum class DownloadKind {

    /** 1. 全量下载。 */
    ALL,

    /** 2. 增量下载。 */
    INCREMENTAL,

    /** 3. 固定日志个数：最新的 N 条。 */
    LATEST_N,

    /** 4. 指定范围。 */
    RANGE,

    /** 5. 指定时间段。 */
    PERIOD
}
