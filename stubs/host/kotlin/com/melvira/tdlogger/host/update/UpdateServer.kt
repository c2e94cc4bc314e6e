package com.melvira.tdlogger.host.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the company update server, in-process: serves the data files of [root] (stubs/update) on
 * 127.0.0.1 at a free port, as `python3 -m http.server --directory stubs/update` does.
 */
class UpdateServer(private val root: File = File("stubs/update")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val file = File(root, ex.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    /** Points StaticHost's two hosts (system properties tdlogger.host.primary / .fallback) at this server. */
    fun useAsHosts() {
        System.setProperty("tdlogger.host.primary", url)
        System.setProperty("tdlogger.host.fallback", url)
    }

    override fun close() = server.stop(0)
}
