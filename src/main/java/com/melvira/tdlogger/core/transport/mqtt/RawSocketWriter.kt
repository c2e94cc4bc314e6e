package com.melvira.tdlogger.core.transport.mqtt

import java.net.Socket

/** Writes pre-encoded MQTT packet bytes straight to the socket's `OutputStream` and flushes. */
internal class RawSocketWriter(
    val socket: Socket,
    val bytes: ByteArray,
) {
    fun write() {
        // Any IOException from write or flush reaches the caller; the socket stays open.
        val out = socket.getOutputStream()
        out.write(bytes)
        out.flush()
    }
}
