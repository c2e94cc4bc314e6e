package com.melvira.tdlogger.ui

import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.transport.ReadMode
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.host.HostUsb
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A USB serial adapter whose other end is the simulated logger, used through the app's screens as the start joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UsbSerialScreensTest {
    private lateinit var phone: Phone
    private lateinit var wire: HostUsb.Wire
    private val session get() = (RuntimeEnvironment.getApplication() as TDLoggerApp).container.session

    @Before fun start() {
        wire = HostUsb.plug(far = HostUsb.simLogger(SimLogger()))
        phone = Phone.start()
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
    }

    @After fun close() = phone.close()

    private fun waitFor(text: String) = phone.waitFor(text, 8_000)

    /** Connect over USB from the connect screen: the permission prompt is answered, the device tab reads the logger; unplugged, the link fails. */
    @Test
    fun connectsOverUsbAfterThePermissionPrompt() {
        phone.tap("新建连接")
        phone.tap("连接@1") // the USB row's button (the debug TCP one comes after it)
        phone.answerPermissions(true)
        waitFor("860000000000001")
        waitFor("921600 8N1")
        assertEquals(ReadMode.PIPELINE, session.transport.value?.activeReadMode)
        wire.plugged = false
        waitFor("连接已断开：")
    }

    /** A registered USB device connected from the directory, on a host that can't arm UsbRequests: reads fall back to per-packet. */
    @Test
    fun connectsARegisteredUsbDeviceReadingPacketByPacket() {
        HostUsb.plug(requests = false, far = HostUsb.simLogger(SimLogger()))
        (RuntimeEnvironment.getApplication() as TDLoggerApp).container.stations.registerSession("北站", "1号", "dl800", DeviceConfig())
        waitFor("1号")
        phone.tap("连接")
        phone.answerPermissions(true)
        waitFor("860000000000001")
        assertEquals(ReadMode.PACKET, session.transport.value?.activeReadMode)
    }

    /** The serial console: open at a chosen baud rate, send a line, see the reply, record RX to a picked file. */
    @Test
    fun serialConsoleSendsReceivesAndRecords() {
        phone.tap("串口调试")
        phone.tap("921600")
        phone.pause(400)
        phone.tap("115200")
        phone.pause(400)
        phone.tap("打开串口")
        phone.answerPermissions(true)
        waitFor("已打开 115200 8N1")
        phone.type("要发送的文本", "-get datalogger name")
        phone.tap("发送")
        waitFor("DL800")

        val rec = File.createTempFile("usb-rx", ".txt").apply { deleteOnExit() }
        phone.tap("存文件")
        phone.pick(rec)
        phone.type("-get datalogger name", "-get os version")
        phone.tap("发送")
        waitFor("Os version: DL800")
        phone.tap("停止存文件")
        phone.pause(400)
        assertEquals("Os version: DL800 V2.1 260921", rec.readText().trim())
    }

    /** The serial console's HEX view without timestamps, a HEX send, a snapshot, clear, and a text send ending in LF. */
    @Test
    fun serialConsoleHexSnapshotClearAndLineEnding() {
        phone.tap("串口调试")
        phone.tap("打开串口")
        phone.answerPermissions(true)
        waitFor("已打开 921600 8N1")
        phone.tap("HEX@1") // the RX view's
        phone.tap("时间戳")
        phone.tap("HEX@2") // the send field's
        phone.type("HEX，如", "2D 67 65 74 20 6F 73 20 76 65 72 73 69 6F 6E 0D 0A") // -get os version CR LF
        phone.tap("发送")
        waitFor("4F 73 20 76 65 72") // Os ver…
        assertTrue(phone.texts().any { it.startsWith("4F 73 20 76 65 72") })

        val snap = File.createTempFile("usb-snap", ".txt").apply { deleteOnExit() }
        phone.tap("快照")
        phone.pick(snap)
        assertTrue(snap.readText(), snap.readText().startsWith("4F 73 20 76 65 72"))

        phone.tap("清屏")
        waitFor("RX 0 · TX 0")
        assertTrue(phone.texts().none { it.startsWith("4F 73") })
        phone.tap("HEX@2")
        phone.tap("CRLF")
        phone.pause(400)
        phone.tap("LF")
        phone.pause(400)
        phone.type("2D 67", "-get os version")
        phone.tap("发送")
        waitFor("TX 16") // 15 characters and LF
    }

    /** The serial console follows the tail: after more lines than the view holds, the newest shows and the first is gone. */
    @Test
    fun serialConsoleFollowsTheTail() {
        phone.tap("串口调试")
        phone.tap("打开串口")
        phone.answerPermissions(true)
        waitFor("已打开 921600 8N1")
        phone.tap("时间戳")
        phone.type("要发送的文本", "-get datalogger name")
        phone.tap("发送")
        waitFor("DL800")
        phone.type("-get datalogger name", "-get status")
        repeat(3) { phone.tap("发送"); phone.pause(600) }
        phone.type("-get status", "-get base memory")
        phone.tap("发送")
        waitFor("base memory:")
        assertTrue(phone.texts().none { it == "DL800" })
    }
}
