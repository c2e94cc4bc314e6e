/*
 * Runs the app's container end to end against a simulated logger served over a local TCP host,
 * checking status, memory, clock sync, tables, public variables and program upload through the
 * container's client. Each test first calls connected(), which opens the session through the
 * shared connectTo extension and blocks until the link is up. close() shuts the session before the
 * host. The logger's clock lambda is read live, so the clock checks compare the logger's time, as
 * it reports it, with the phone's current time.
 */
package com.melvira.tdlogger.core

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Connects the app's session and waits until the link is up. */
internal suspend fun AppContainer.connectTo(target: LinkTarget) {
    session.connect(target)
    // Waiting for FAILED as well as CONNECTED ends the wait as soon as a connect goes wrong,
    // instead of running into the 15 s timeout.
    val state = withTimeout(15_000) { session.state.first { it == TransportState.CONNECTED || it == TransportState.FAILED } }
    // The first argument is the assertion message, so a failed connect reports the session's
    // status text.
    assertEquals(session.status.value, TransportState.CONNECTED, state)
}

/** The device jobs through AppContainer's session and client, to the simulated logger over the debug TCP link. */
@RunWith(RobolectricTestRunner::class)
class LoggerJobsTest {
    /** The logger's clock runs an hour behind the phone's until it is synced. */
    private val logger = SimLogger(clock = { System.currentTimeMillis() - 3_600_000 })
    /**
     * Port 0 lets the system pick a free port, which is then read back from host.port when
     * connecting.
     */
    private val host = LoggerTcpHost(logger, 0)
    private val app = AppContainer(RuntimeEnvironment.getApplication())
    private val client = app.client

    private fun connected() = runBlocking { app.connectTo(LinkTarget(LinkKind.DEBUG_TCP, "sim", "127.0.0.1", host.port)) }

    @After
    fun close() {
        app.session.disconnect()
        host.close()
    }

    /**
     * Parses the time text the logger returns and gives the absolute gap to the phone's clock in
     * milliseconds.
     */
    private fun clockGap(): Long =
        abs(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(runBlocking { client.readTime() })!!.time - System.currentTimeMillis())

    @Test
    fun readsStatusMemoryAndTimeAndSyncsTheClock() = runBlocking {
        connected()
        val status = client.readStatus()
        assertEquals(logger.osVersion, status["Os version"])
        assertEquals(logger.imei, status["Imei"])
        val memory = client.readMemory()
        assertEquals(16L * 1024 * 1024, memory.baseBytes)
        assertTrue(memory.freePercent > 0 && memory.freePercent < 100)
        // Before a sync the gap is about 3,600,000 ms, and the 100 s below that leave room for the
        // time the calls take.
        assertTrue(clockGap() > 3_500_000)
        assertTrue(client.syncTime().startsWith("now:"))
        // After syncTime the two clocks must agree to within 5 s.
        assertTrue(clockGap() < 5_000)
    }

    @Test
    fun listsTablesWithHeaderAndLatestRecords() = runBlocking {
        connected()
        assertEquals(listOf("public", "Minute"), client.listTables())
        val latest = client.latestRecords("Minute", 3)
        assertEquals(listOf("TIMESTAMP", "RECORD", "AirT(AirT_Avg degC)", "RH(RH_Avg %)", "Rain(Rain_Tot mm)", "Count"), latest.header)
        assertEquals(3, latest.rows.size)
        // Column 1 is RECORD, so the newest returned row must carry the table's highest record
        // number.
        assertEquals(client.maxRecord("Minute").toString(), latest.rows.last()[1])
        assertEquals(6, latest.rows.last().size)
    }

    @Test
    fun setsAndReadsAPublicVariable() = runBlocking {
        connected()
        client.setVarValue("SetPoint", "27.5")
        assertEquals("27.5", client.getVarValue("SetPoint"))
        assertEquals(CollectorClient.PublicVar("2", "SetPoint", "degC", "27.5"), client.readPublicList()[2])
        assertEquals("degC", client.publicFields()[2].unit)
    }

    @Test
    fun uploadsAProgramThatReplacesTheMainProgram() = runBlocking {
        connected()
        // Sixty lines of about 55 characters each give roughly 3,300 characters of program text.
        val text = (1..60).joinToString("\n") { "' line $it of a program that needs more than one packet" }
        val result = client.uploadProgram("Main.DL8", text)
        assertTrue(result.message, result.ok)
        // single() also checks that exactly one file of that name is listed.
        assertTrue(client.listFiles().single { it.name == "Main.DL8" }.running)
        // Reading the main program back must return the same file name and the same text that was
        // sent.
        assertEquals("Main.DL8" to text, client.readMainProgram())
    }
}
