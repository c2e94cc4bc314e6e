package com.melvira.tdlogger.core.firmware

/** 단일 펌웨어 버전 항목. */
data class FirmwareVersion(
    val version: String,
    val file: String,
    val size: Long,
    val sha256: String,
    val publishedAt: String,
    val notes: List<String>,
    val hints: List<FirmwareHint>,
)
