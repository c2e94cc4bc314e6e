package com.melvira.tdlogger.core

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: when a reply ends, and when a command counts as failed. */
@RunWith(RobolectricTestRunner::class)
class CollectorSessionRulesTest {
    private val app = AppContainer(RuntimeEnvironment.getApplication())
    private val peer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private var accepted: Socket? = null

    @After
    fun close() {
        app.session.disconnect()
        accepted?.close()
        peer.close()
    }

    private fun connect(port: Int = peer.localPort) =
        runBlocking { app.connectTo(LinkTarget(LinkKind.DEBUG_TCP, "peer", "127.0.0.1", port)) }

    @Test
    fun noReplyInTimeIsAnError() {
        connect()
        val e = assertThrows(IOException::class.java) { runBlocking { app.client.readTime() } }
        assertTrue(e.message, e.message!!.contains("无响应"))
    }

    @Test
    fun aReplySplitAcrossReadsIsOneReply() {
        thread {
            val s = peer.accept().also { accepted = it }
            s.getInputStream().read(ByteArray(64))
            s.getOutputStream().apply { write("Os version: DL800 V2.1 2609".toByteArray()); flush() }
            Thread.sleep(150)
            s.getOutputStream().apply { write("21\r\nImei: 860000000000001\r\n".toByteArray()); flush() }
        }
        connect()
        val status = runBlocking { app.client.readStatus() }
        assertEquals(mapOf("Os version" to "DL800 V2.1 260921", "Imei" to "860000000000001"), status)
    }

    @Test
    fun anErrorReplyFailsTheCommand() {
        LoggerTcpHost(SimLogger(), 0).use { host ->
            connect(host.port)
            val e = assertThrows(IOException::class.java) { runBlocking { app.client.setVarValue("NoSuchVar", "1") } }
            assertTrue(e.message, e.message!!.contains("error: no such variable"))
        }
    }
}
