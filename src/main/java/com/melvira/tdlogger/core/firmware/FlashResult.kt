package com.melvira.tdlogger.core.firmware

/** Отчёт о прошивке. */
data class FlashResult(
    val ok: Boolean,
    val message: String,
    val sawReset: Boolean = false, // была ли замечена перезагрузка устройства
    val sentBytes: Int = 0,
) {
    companion object {
        /**
         * A failure never reports a seen reset.
         */
        fun fail(message: String, sentBytes: Int = 0) = FlashResult(false, message, false, sentBytes)
    }
}
