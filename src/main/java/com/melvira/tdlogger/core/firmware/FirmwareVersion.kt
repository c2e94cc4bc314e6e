package com.melvira.tdlogger.core.firmware

/** A single firmware version entry. */
data class FirmwareVersion(
    val version: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val publishedAt: String,
    val notes: List<String>,
    val hints: List<FirmwareHint>,
)
