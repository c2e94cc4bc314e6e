package com.melvira.tdlogger.core.firmware

/** 单字节转两位大写十六进制。 */
internal val hexText: (Byte) -> String = { String.format("%02X", it.toInt() and 0xFF) }
