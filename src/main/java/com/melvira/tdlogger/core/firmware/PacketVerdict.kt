/*
 * Defines the three verdicts a packet can receive: ACK, DONE or ANOMALY.
 */
package com.melvira.tdlogger.core.firmware

enum class PacketVerdict { ACK, DONE, ANOMALY }
