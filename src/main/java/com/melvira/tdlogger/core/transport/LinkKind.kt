/*
 * Lists the supported link types, each with its display label.
 */
package com.melvira.tdlogger.core.transport

/**
 * 连接种类，label 为界面显示名。
 */
enum class LinkKind(val label: String) {
    BT_BLE("蓝牙 BLE"),
    USB("USB 串口"),
    MQTT("MQTT 云端"),
    DEBUG_TCP("调试 TCP"),
}
