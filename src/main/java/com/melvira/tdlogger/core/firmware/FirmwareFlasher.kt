package com.melvira.tdlogger.core.firmware

/** 按单包写后的回执判定：CRC_OK 为确认；UPGRADE_OK / SYSTEM_RESET 仅在最后一包时表示完成，否则视为异常；其它（含无回执）均为异常。 */
internal fun verdictFor(idx: Int, total: Int, code: FirmwareResp?): PacketVerdict = when (code) {
    FirmwareResp.CRC_OK -> PacketVerdict.ACK
    // A completion code before the last packet (idx < total - 1) counts as an anomaly.
    FirmwareResp.UPGRADE_OK, FirmwareResp.SYSTEM_RESET ->
        if (idx == total - 1) PacketVerdict.DONE else PacketVerdict.ANOMALY
    else -> PacketVerdict.ANOMALY
}
