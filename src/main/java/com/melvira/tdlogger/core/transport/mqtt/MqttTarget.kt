/*
 * Holds broker credentials and device identity, and derives the command topic and its reply topic
 * from the model and the IMEI.
 */
package com.melvira.tdlogger.core.transport.mqtt

/**
 * 一次 MQTT 会话的寻址与凭据。
 */
data class MqttTarget(
    val username: String,
    val password: String,
    val imei: String,
    val model: String,
    val commPassword: String
) {
    /** 主题前缀：型号去首尾空白并小写 / IMEI 去首尾空白 / transparent/set。 */
    private val base: String
        get() = model.trim().lowercase() + "/" + imei.trim() + "/transparent/set"

    val cmdTopic: String get() = base
    val respTopic: String get() = "$base/reply"

    /**
     * True only when all five fields contain at least one non-whitespace character.
     */
    val ready: Boolean
        get() = username.isNotBlank() && password.isNotBlank() && imei.isNotBlank() &&
            model.isNotBlank() && commPassword.isNotBlank()
}
