package com.melvira.tdlogger.data

/** 站点下的一台设备：身份（id）、名称、型号与连接配置；[lastUsed] 为最近一次连接的时间戳（毫秒）。 */
data class DeviceEntry(
    val id: String,
    val name: String,
    val model: String,
    val config: DeviceConfig = DeviceConfig(),
    val lastUsed: Long = 0L,
)
