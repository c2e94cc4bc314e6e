package com.melvira.tdlogger.core.protocol

/**
 * A single command shown in the menu: group, command text and description.
 */
data class CommandSpec(
    val group: String,
    val command: String,
    val hint: String,
)
