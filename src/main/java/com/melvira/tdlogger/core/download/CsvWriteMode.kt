package com.melvira.tdlogger.core.download

/** 三档写盘模式。 */
enum class CsvWriteMode { OVERWRITE, APPEND, NEW }
