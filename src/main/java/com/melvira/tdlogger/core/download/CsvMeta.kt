package com.melvira.tdlogger.core.download

/** CSV 元信息行内容。 */
data class CsvMeta(
    val site: String, val device: String, val model: String, val imei: String,
    val firmware: String, val program: String, val programLength: String, val programCrc: String
)
