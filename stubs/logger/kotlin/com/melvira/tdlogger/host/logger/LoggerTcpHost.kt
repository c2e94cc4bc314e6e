// Stand-in host for the debug TCP link: serves a SimLogger on 127.0.0.1:<port> (default 5020), one link per connection.
package com.melvira.tdlogger.host.logger

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** 调试 TCP 链路的宿主：每个连接一条 [SimLogger.link]，收到的字节喂给采集器，应答原样写回。 */
class LoggerTcpHost(private val logger: SimLogger, port: Int = DEFAULT_PORT) : Closeable {
    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()

    /** 实际监听的端口（传 0 时由系统分配）。 */
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "sim-logger-tcp") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                clients += socket
                thread(isDaemon = true, name = "sim-logger-tcp-link") { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val link = logger.link()
        try {
            socket.use {
                val input = it.getInputStream()
                val output = it.getOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    val reply = link.feed(buf.copyOf(n))
                    if (reply.isNotEmpty()) {
                        output.write(reply)
                        output.flush()
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            clients -= socket
        }
    }

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    companion object {
        const val DEFAULT_PORT = 5020
    }
}
