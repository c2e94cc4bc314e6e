package com.melvira.tdlogger.core.firmware

/** Outcome of a transfer: [sent] — how many bytes were sent. */
internal class TransferOutcome(
    val kind: TransferKind,
    val sent: Int,
    val message: String = "",
    val declared: FirmwareResp? = null,
)
