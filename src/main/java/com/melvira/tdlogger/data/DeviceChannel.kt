/*
 * Lists the device slots shown in the UI, each with a display label, and maps a transport link
 * kind to one of them.
 */
package com.melvira.tdlogger.data

import com.melvira.tdlogger.core.transport.LinkKind

/**
 * 选中设备所接的通道。
 */
enum class DeviceChannel(val label: String) {
    USB("USB"),
    BT("蓝牙"),
    MQTT("MQTT");

    companion object {
        /** 把发现设备的传输通道类型映射到 UI 设备槽；调试直连无此设备槽，返回 null。 */
        fun of(kind: LinkKind): DeviceChannel? = when (kind) {
            LinkKind.USB -> USB
            LinkKind.BT_BLE -> BT
            LinkKind.MQTT -> MQTT
            LinkKind.DEBUG_TCP -> null
        }
    }
}
