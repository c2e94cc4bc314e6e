package com.melvira.tdlogger.core.firmware

/** 设备固件回包：协议响应码 + CRC 校验结果。 */
data class FirmwareFrame(
    val code: FirmwareResp?,
    val rawCode: Int,
    val crcOk: Boolean,
    /** 回包的 hex 文本。 */
    val hex: String = "",
) {
    /**
     * Unrecognised codes fall back to the raw value as hex, e.g. 10 shows 0x0A.
     */
    val label: String get() = code?.label ?: "未知响应代码 0x%02X".format(rawCode)
}
