package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.SerialParams

/**
 * Applies the typed baud rate if it lies between 50 and 3000000 and closes the dialog; anything
 * else shows a notice and leaves the dialog open.
 */
internal class ApplyCustomBaud(
    private val customBaud: MutableState<String>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
    private val params: MutableState<SerialParams>,
    private val customBaudOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val rate = customBaud.value.toIntOrNull()
        // Empty or too-long input gives null from toIntOrNull and is rejected like an out-of-range
        // rate, for example 49 or 3000001.
        if (rate == null || rate !in 50..3_000_000) {
            report(notice, noticeOk, "波特率要在 50 ~ 3000000 之间", false)
        } else {
            // Only the baud rate changes; other serial settings keep their values.
            params.value = params.value.copy(baudRate = rate)
            customBaudOpen.value = false
        }
    }
}
