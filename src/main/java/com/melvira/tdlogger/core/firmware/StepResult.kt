package com.melvira.tdlogger.core.firmware

/** Outcome of one step. [sawReset] — whether a device reboot was seen. */
internal class StepResult(
    val ok: Boolean,
    val message: String = "",
    val sawReset: Boolean = false,
)
