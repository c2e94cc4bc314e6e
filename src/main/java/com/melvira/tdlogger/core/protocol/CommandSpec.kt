package com.melvira.tdlogger.core.protocol

/**
 * Menüde gösterilen tek komut: grup, komut metni ve açıklama.
 */
data class CommandSpec(
    val group: String,
    val command: String,
    val hint: String,
)
