package com.melvira.tdlogger.core.diagnostics

/** One device entry. */
data class DeviceLine(
    val station: String,
    val name: String,
    val model: String,
    val channel: String,
    val endpoint: String,
)
