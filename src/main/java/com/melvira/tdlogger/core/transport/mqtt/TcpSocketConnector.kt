package com.melvira.tdlogger.core.transport.mqtt

import java.net.InetSocketAddress
import java.net.Socket

/** Opens a plain TCP socket as a `(host, port, timeoutMs) -> Socket` function, so the socket
 opening can be handed to the transport as a value. */
internal object TcpSocketConnector : (String, Int, Int) -> Socket {
    override fun invoke(host: String, port: Int, timeoutMs: Int): Socket =
        Socket().apply {
            tcpNoDelay = true // MQTT packets are small; don't let Nagle batch an ACK away
            // A timeoutMs of 0 waits without limit; it bounds only the connect, not later reads.
            connect(InetSocketAddress(host, port), timeoutMs)
        }
}
