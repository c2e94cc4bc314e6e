package com.melvira.tdlogger.core.firmware

/** Исход передачи: [sent] — сколько байт передано. */
internal class TransferOutcome(
    val kind: TransferKind,
    val sent: Int,
    val message: String = "",
    val declared: FirmwareResp? = null,
)
