/*
 * Drives DownloadEngine against the simulated logger in each download mode, and reads the written
 * CSV files back with CsvDataFile to check the record numbers they hold. Every run builds a new
 * engine, but they all share one output folder and one WatermarkStore, so later incremental runs
 * see what earlier ones recorded. connect() starts a host per logger, and close() shuts it after
 * the session. connectThrough puts a TCP relay between app and logger that can cut large reads, to
 * test re-reading a short batch and failing a table that stays short.
 */
package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.connectTo
import com.melvira.tdlogger.core.datafile.CsvDataFile
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each download mode through DownloadEngine as the download screen builds it, against the simulated logger. */
@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because each test or loop pass starts its own host through connect() or
     * connectThrough.
     */
    private var host: LoggerTcpHost? = null
    private val app = AppContainer(context)
    private val folder = DownloadPaths.folder(context)
    private val watermarks = WatermarkStore(context)

    private fun connect(logger: SimLogger) = runBlocking {
        host = LoggerTcpHost(logger, 0)
        app.connectTo(LinkTarget(LinkKind.DEBUG_TCP, "sim", "127.0.0.1", host!!.port))
    }

    @After
    fun close() {
        app.session.disconnect()
        host?.close()
    }

    /**
     * Log lines are collected only when a test passes its own list in.
     */
    private fun engine(logs: MutableList<String> = ArrayList()) =
        DownloadEngine(app.client, CsvFileWriter(folder), watermarks, "sim-1", onLog = { _, t -> logs.add(t) })

    private fun request(kind: DownloadKind, tables: List<String> = listOf("Minute"), mode: CsvWriteMode = CsvWriteMode.OVERWRITE, latest: Int = 0, from: Int = 0, to: Int = 0, start: String = "", end: String = "") =
        DownloadRequest(tables, kind, latest, from, to, start, end, writeMode = mode, prefix = "北坡_D1", stationName = "北坡", deviceName = "D1")

    /**
     * Reads a written CSV back and returns its record numbers from column 1.
     */
    private fun records(path: String) = CsvDataFile.read(File(path)).rows.map { it[1].toInt() }

    @Test
    fun allThenNewSinceLastKeepsTheWatermark() = runBlocking {
        // The clock lambda reads this variable on each call, so the test can move the logger's
        // time during the test.
        var ahead = 0L
        connect(SimLogger(clock = { System.currentTimeMillis() + ahead }))
        val all = engine().run(request(DownloadKind.ALL))
        assertTrue(all.message, all.ok)
        val out = all.outcomes.single()
        val file = CsvDataFile.read(File(out.path!!))
        assertEquals("北坡", file.metaValue("站点"))
        // The written rows must be exactly the record numbers from fromRecord to toRecord, in
        // order and without gaps.
        assertEquals((out.fromRecord..out.toRecord).toList(), file.rows.map { it[1].toInt() })
        assertEquals(app.client.maxRecord("Minute"), out.toRecord)
        // the first run since the last takes everything and keeps a watermark; the next finds nothing new
        assertEquals(out.records, engine().run(request(DownloadKind.INCREMENTAL, mode = CsvWriteMode.APPEND)).outcomes.single().records)
        val again = engine().run(request(DownloadKind.INCREMENTAL, mode = CsvWriteMode.APPEND))
        assertEquals(0, again.outcomes.single().records)
        // new records come (the logger's clock jumps 3 minutes): only they are appended
        ahead = 180_000
        val next = engine().run(request(DownloadKind.INCREMENTAL, mode = CsvWriteMode.APPEND))
        assertTrue(next.message, next.ok)
        assertEquals(listOf(out.toRecord + 1, out.toRecord + 2, out.toRecord + 3), (next.outcomes.single().fromRecord..next.outcomes.single().toRecord).toList())
        // appended after what the earlier runs wrote into the same file
        assertEquals((out.toRecord..out.toRecord + 3).toList(), records(next.outcomes.single().path!!).takeLast(4))
    }

    @Test
    fun latestRangeAndPeriodInBothRecordFormats() = runBlocking {
        // The two firmware dates exercise the two record formats that the test name refers to.
        for (firmware in listOf(20260921, 20250101)) {
            connect(SimLogger(firmwareDate = firmware))
            val max = app.client.maxRecord("Minute")
            val latest = engine().run(request(DownloadKind.LATEST_N, latest = 5))
            // LATEST_N with 5 gives max - 4 through max, five records.
            assertEquals("firmware $firmware", (max - 4..max).toList(), records(latest.outcomes.single().path!!))
            // The range is inclusive, 11 records from max - 100 to max - 90.
            val range = engine().run(request(DownloadKind.RANGE, from = max - 100, to = max - 90))
            assertEquals((max - 100..max - 90).toList(), records(range.outcomes.single().path!!))
            // a period of ten minutes, read back from two records' own times
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val t0 = app.client.records("Minute", max - 60, 1).rows.single()[0]
            // 601,000 ms is ten minutes and one second past record max - 60's time, which puts the
            // end just after record max - 50.
            val t1 = fmt.format(fmt.parse(t0)!!.time + 601_000)
            val period = engine().run(request(DownloadKind.PERIOD, start = t0, end = t1))
            assertTrue(period.message, period.ok)
            // the located records, one record of margin on either side
            assertEquals((max - 61..max - 49).toList(), records(period.outcomes.single().path!!))
            // The host is closed inside the loop because the next pass's connect() starts a new
            // one.
            app.session.disconnect()
            host!!.close()
        }
    }

    @Test
    fun fileExistsPoliciesAndAFailingTable() = runBlocking {
        connect(SimLogger())
        val first = engine().run(request(DownloadKind.LATEST_N, latest = 2)).outcomes.single().path!!
        val over = engine().run(request(DownloadKind.LATEST_N, latest = 3)).outcomes.single().path!!
        // With the default OVERWRITE the second run reuses the first run's path, and the file then
        // holds 3 rows, not 2 + 3.
        assertEquals(first, over)
        assertEquals(3, records(over).size)
        // NEW writes a separate file and leaves the overwritten one untouched at 3 rows.
        val kept = engine().run(request(DownloadKind.LATEST_N, latest = 1, mode = CsvWriteMode.NEW)).outcomes.single().path!!
        assertFalse(kept == over)
        assertEquals(3, records(over).size)
        // a table the logger doesn't have fails alone; the other is still written
        val report = engine().run(request(DownloadKind.LATEST_N, tables = listOf("Nope", "public"), latest = 2))
        assertFalse(report.outcomes.first { it.table == "Nope" }.ok)
        assertEquals(2, report.outcomes.first { it.table == "public" }.records)
        // end before start is refused before anything is read
        val bad = engine().run(request(DownloadKind.PERIOD, start = "2026-10-19 10:00", end = "2026-10-19 09:00"))
        assertFalse(bad.outcomes.single().ok)
    }

    /** Between the app and the logger: of each large reply only [keep] (of its size, and whether one was cut before) gets through. */
    private suspend fun connectThrough(keep: (Int, Boolean) -> Int): ServerSocket {
        // Stored in host so that close() shuts the real logger too.
        val logger = LoggerTcpHost(SimLogger(), 0).also { host = it }
        val proxy = ServerSocket(0)
        // Daemon threads, so a relay still blocked on a socket doesn't keep the JVM alive.
        thread(isDaemon = true) {
            val app = proxy.accept()
            val dev = Socket("127.0.0.1", logger.port)
            // App-to-logger bytes pass unchanged; only the logger's replies are cut.
            thread(isDaemon = true) { app.getInputStream().copyTo(dev.getOutputStream()) }
            val buf = ByteArray(65536)
            var cut = false
            val input = dev.getInputStream()
            while (true) {
                // A read of 0 or -1 ends the relay.
                val n = input.read(buf).takeIf { it > 0 } ?: break
                // The cut applies per read of 1024 bytes or more, not per reply; shorter reads
                // pass whole, and the bytes left out are dropped, not sent later.
                val kept = if (n >= 1024) keep(n, cut) else n
                cut = cut || kept < n
                app.getOutputStream().write(buf, 0, kept)
            }
        }
        // The app connects to the relay's port, not the logger's.
        app.connectTo(LinkTarget(LinkKind.DEBUG_TCP, "sim", "127.0.0.1", proxy.localPort))
        return proxy
    }

    @Test
    fun aShortBatchIsReadAgain() = runBlocking {
        // the first large reply loses its last bytes on the way
        val proxy = connectThrough { n, cut -> if (cut) n else n - 7 }
        val logs = ArrayList<String>()
        val report = engine(logs).run(request(DownloadKind.LATEST_N, latest = 100))
        assertTrue(logs.any { it.contains("重发一次") })
        val max = app.client.maxRecord("Minute")
        assertEquals((max - 99..max).toList(), records(report.outcomes.single().path!!))
        proxy.close()
    }

    @Test
    fun aBatchThatStaysShortFailsTheTable() = runBlocking {
        // both tries of the batch arrive too short to hold one whole record
        val proxy = connectThrough { _, _ -> 10 }
        val out = engine().run(request(DownloadKind.LATEST_N, latest = 100)).outcomes.single()
        assertFalse(out.ok)
        assertTrue(out.error!!, out.error!!.contains("两次都不完整"))
        proxy.close()
    }
}
