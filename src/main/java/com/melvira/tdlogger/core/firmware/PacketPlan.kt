package com.melvira.tdlogger.core.firmware

/** Plan for sending the firmware in packets. */
data class PacketPlan(
    val appBytes: Int,      // size of the firmware image
    val packetLen: Int,     // payload of a full packet
    val packetCount: Int,   // number of packets
    val lastPacketLen: Int, // payload of the last packet
)
