// Start command of the simulated logger stand-in (see README): TCP on 127.0.0.1, optionally the cloud logger on MQTT.
@file:JvmName("SimLoggerMain")

package com.melvira.tdlogger.host.logger

/**
 * 参数 `key=value`：`port=5020`（调试 TCP 端口）、`mqtt=127.0.0.1:1883`（给出时作为云端采集器连上 broker）、
 * `password=`（设备通信密码）、`firmware=20260921`（固件编译日期）、`imei=`、`model=`、`empty=Event`（另有一张无记录的表）。
 */
fun main(args: Array<String>) {
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val logger = SimLogger(
        model = opts["model"] ?: "DL800",
        imei = opts["imei"] ?: "860000000000001",
        firmwareDate = opts["firmware"]?.toInt() ?: 20260921,
        password = opts["password"].orEmpty(),
        emptyTable = opts["empty"],
    )
    val tcp = LoggerTcpHost(logger, opts["port"]?.toInt() ?: LoggerTcpHost.DEFAULT_PORT)
    println("模拟采集器 ${logger.model} · ${logger.osVersion} · IMEI ${logger.imei} · TCP 127.0.0.1:${tcp.port}")
    opts["mqtt"]?.let {
        LoggerMqttHost(logger, it.substringBefore(':'), it.substringAfter(':', "1883").toInt())
        println("云端：已连上 MQTT broker $it，订阅 ${logger.model.lowercase()}/${logger.imei}/transparent/set")
    }
    Thread.currentThread().join()
}
