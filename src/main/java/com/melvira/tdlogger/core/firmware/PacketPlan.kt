package com.melvira.tdlogger.core.firmware

/** План пакетной передачи прошивки. */
data class PacketPlan(
    val appBytes: Int,      // размер образа прошивки
    val packetLen: Int,     // полезная нагрузка полного пакета
    val packetCount: Int,   // число пакетов
    val lastPacketLen: Int, // полезная нагрузка последнего пакета
)
