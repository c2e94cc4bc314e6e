package com.melvira.tdlogger.core.firmware

/** 업데이트 상태 이벤트. */
data class FlashEvent(
    val phase: FlashPhase,
    val level: FlashLevel,
    val message: String,
    val progress: Float = -1f,
    val sentBytes: Int = 0,
    val totalBytes: Int = 0,
)
