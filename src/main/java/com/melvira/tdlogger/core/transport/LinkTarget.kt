package com.melvira.tdlogger.core.transport

import com.melvira.tdlogger.core.transport.mqtt.MqttTarget

/**
 * 解析好的连接目标；MQTT 连接需带 mqtt 配置。
 */
data class LinkTarget(
    val kind: LinkKind,
    val displayName: String,
    val address: String,
    val port: Int = 0,
    val bleServiceUuid: String? = null,
    val bleWriteUuid: String? = null,
    val bleNotifyUuid: String? = null,
    val mqtt: MqttTarget? = null,
) {
    /** 可读端点：DEBUG_TCP 为 address:port，其余为 address */
    val endpoint: String get() = if (kind == LinkKind.DEBUG_TCP) "$address:$port" else address
}
