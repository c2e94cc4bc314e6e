package com.melvira.tdlogger.core.firmware

/** An update status event. */
data class FlashEvent(
    val phase: FlashPhase,
    val level: FlashLevel,
    val message: String,
    val progress: Float = -1f,
    val sentBytes: Int = 0,
    val totalBytes: Int = 0,
)
