/*
 * Creates the transport that matches a link target's kind. The exhaustive when means any new
 * LinkKind must get a branch here.
 */
package com.melvira.tdlogger.core.transport

import android.content.Context
import com.melvira.tdlogger.core.cloud.TokenProvider
import com.melvira.tdlogger.core.transport.mqtt.MqttTransport

object AndroidTransportFactory : TransportFactory {
    override fun create(context: Context, target: LinkTarget, tokens: TokenProvider): Transport =
        when (target.kind) {
            LinkKind.BT_BLE -> BleUartTransport(context, target)
            LinkKind.USB -> UsbSerialTransport(context, target)
            // An MQTT target without mqtt settings throws IllegalArgumentException instead of
            // building a transport.
            LinkKind.MQTT -> MqttTransport(target, target.mqtt
                ?: throw IllegalArgumentException("MQTT 连接缺少账号配置"), tokens)
            LinkKind.DEBUG_TCP -> TcpTransport(target)
        }
}
