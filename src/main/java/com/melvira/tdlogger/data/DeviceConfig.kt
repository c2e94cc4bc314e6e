/*
 * Holds the connection settings for the chosen channel, and ready tells whether enough of them is
 * filled in to connect.
 */
package com.melvira.tdlogger.data

/**
 * 设备连接配置（通道、端点、MQTT 用户名与密码、设备密码）。
 *
 * USB 与蓝牙无需填写——始终就绪；MQTT 需填齐四项才可连接。
 */
data class DeviceConfig(
    val channel: DeviceChannel = DeviceChannel.USB,
    val endpoint: String = "",
    val mqttUsername: String = "",
    val mqttPassword: String = "",
    val password: String = "",      // 设备密码
) {
    /** 当前通道是否就绪：MQTT 需填齐全部四项，USB 与蓝牙始终就绪。 */
    val ready: Boolean
        get() = when (channel) {
            DeviceChannel.USB, DeviceChannel.BT -> true
            // Fields holding only whitespace count as missing. For example, an endpoint of two
            // spaces leaves MQTT not ready.
            DeviceChannel.MQTT -> endpoint.isNotBlank() && mqttUsername.isNotBlank() && mqttPassword.isNotBlank() && password.isNotBlank()
        }
}
