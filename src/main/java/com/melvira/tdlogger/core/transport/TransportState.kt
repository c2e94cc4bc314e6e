/*
 * Lifecycle states that a Transport reports through its state flow.
 */
package com.melvira.tdlogger.core.transport

enum class TransportState {
    IDLE,
    CONNECTING,
    CONNECTED,
    FAILED,
}
