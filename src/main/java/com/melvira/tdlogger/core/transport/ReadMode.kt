/*
 * Defines the two read modes, pipeline and per-packet, each with a label.
 */
package com.melvira.tdlogger.core.transport

/** 读取模式：流水线 / 逐包。 */
enum class ReadMode(val label: String) {
    PIPELINE("流水线"),
    PACKET("逐包"),
}
