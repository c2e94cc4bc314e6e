/*
 * Turns a CONNACK return code into a user-facing message, choosing the 3.1.1 or MQTT 5 code table
 * by the version the connection used. Code 0 means accepted in both versions, so it is checked
 * before the version split.
 */
package com.melvira.tdlogger.core.transport.mqtt

/**
 * CONNACK 返回码解析：按 [MqttVersion] 区分 MQTT 3.1.1 返回码与 MQTT 5 原因码。
 */
object MqttConnAck {
    // 3.1.1 CONNACK 返回码
    const val V3_UNACCEPTABLE_PROTOCOL = 0x01
    const val V3_IDENTIFIER_REJECTED = 0x02
    const val V3_SERVER_UNAVAILABLE = 0x03
    const val V3_BAD_CREDENTIALS = 0x04
    const val V3_NOT_AUTHORIZED = 0x05

    // MQTT 5 CONNACK Reason Code
    const val ACCEPTED = 0x00
    const val V5_UNSUPPORTED_PROTOCOL = 0x84
    const val V5_CLIENT_ID_INVALID = 0x85
    const val V5_BAD_CREDENTIALS = 0x86
    const val V5_NOT_AUTHORIZED = 0x87
    const val V5_SERVER_UNAVAILABLE = 0x88

    /** 是否接受（返回码 0 = 成功）。 */
    fun isAccepted(code: Int): Boolean = code == ACCEPTED

    /**
     * 把 CONNACK 原始返回码按连接版本转为可读描述；未知码带数值返回。
     */
    fun describe(code: Int, version: MqttVersion): String = if (code == ACCEPTED) {
        "已连接"
    } else if (version == MqttVersion.V3_1_1) {
        // Codes 1–5 have their own messages; any other nonzero code falls through to the generic
        // message in decimal.
        when (code) {
            V3_UNACCEPTABLE_PROTOCOL -> "broker 不接受当前协议版本"
            V3_IDENTIFIER_REJECTED -> "客户端标识被拒绝"
            V3_SERVER_UNAVAILABLE -> "服务不可用"
            V3_BAD_CREDENTIALS -> "用户名或密码错误"
            V3_NOT_AUTHORIZED -> "未授权"
            else -> "连接被拒绝（返回码 $code）"
        }
    } else {
        // Unknown MQTT 5 codes print as uppercase two-digit hex, so 149 shows as 0x95.
        when (code) {
            V5_UNSUPPORTED_PROTOCOL -> "broker 不支持 MQTT 5.0"
            V5_CLIENT_ID_INVALID -> "客户端标识不合法"
            V5_BAD_CREDENTIALS -> "用户名或密码错误"
            V5_NOT_AUTHORIZED -> "未授权"
            V5_SERVER_UNAVAILABLE -> "服务不可用"
            else -> "连接被拒绝（原因码 0x%02X）".format(code)
        }
    }
}
