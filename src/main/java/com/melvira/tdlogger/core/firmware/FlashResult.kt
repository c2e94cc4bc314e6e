package com.melvira.tdlogger.core.firmware

/** Report on a firmware flash. */
data class FlashResult(
    val ok: Boolean,
    val message: String,
    val sawReset: Boolean = false, // whether a device reboot was seen
    val sentBytes: Int = 0,
) {
    companion object {
        /**
         * A failure never reports a seen reset.
         */
        fun fail(message: String, sentBytes: Int = 0) = FlashResult(false, message, false, sentBytes)
    }
}
