/*
 * Describes one enumerated USB device and turns it into a title and a subtitle for display, with
 * usable choosing the text of both.
 */
package com.melvira.tdlogger.core.usb

/** 一条已枚举到的 USB 设备。 */
data class UsbProbe(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    /** 芯片名。 */
    val chip: String,
    val portCount: Int,
    val interfaceCount: Int,
    /** 设备标识。 */
    val identity: String,
    /** 是否识别为串口。 */
    val usable: Boolean,
) {
    val title: String get() = if (usable) chip else "未识别为串口"

    val subtitle: String get() = buildString {
        // Each id is padded to four uppercase hex digits, so a vendorId of 1027 prints as 0403.
        append("%04X:%04X".format(vendorId, productId))
        append(" · ").append(deviceName.substringAfterLast('/'))
        if (usable) append(" · ").append(portCount).append(" 个串口")
        else append(" · ").append(interfaceCount).append(" 个接口")
    }
}
