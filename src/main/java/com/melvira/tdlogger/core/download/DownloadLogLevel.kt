package com.melvira.tdlogger.core.download

/** 下载日志级别。 */
enum class DownloadLogLevel { INFO, WARN, ERROR }
