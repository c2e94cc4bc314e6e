package com.melvira.tdlogger.core.transport.mqtt

/** 协议格式错误。 */
class MqttFormatException(message: String) : Exception(message)
