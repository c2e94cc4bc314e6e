/*
 * Maps the two-byte device reply codes to readable labels. of() does a linear lookup and returns
 * null for unknown codes, which describe() renders in hex instead, so code 0x0B becomes 未知响应代码
 * 0x0B.
 */
package com.melvira.tdlogger.core.firmware

/**
 * 设备应答代码。
 */
enum class FirmwareResp(val code: Int, val label: String) {
    ERASE_OK(0x0001, "Flash 擦除完成"),
    ERASE_FAIL(0x0002, "Flash 擦除失败"),
    UPGRADE_OK(0x0003, "程序升级成功"),
    CRC_ERROR(0x0004, "CRC 校验错误"),
    CRC_OK(0x0005, "CRC 校验正确"),
    CMD_ERROR(0x0006, "命令错误"),
    TIMEOUT(0x0007, "通讯超时"),
    SYSTEM_RESET(0x0008, "系统复位"),
    SN_OK(0x0009, "序列号烧写成功"),
    SN_FAIL(0x000A, "序列号烧写失败");

    companion object {
        fun of(code: Int): FirmwareResp? = entries.firstOrNull { it.code == code }

        /** 返回代码的可读描述；未知代码给出十六进制形式 */
        fun describe(code: Int): String = of(code)?.label ?: "未知响应代码 0x%02X".format(code)
    }
}
