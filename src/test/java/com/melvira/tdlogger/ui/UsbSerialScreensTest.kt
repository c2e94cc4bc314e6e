package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.HostUsb
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A USB serial adapter whose other end is the simulated logger, used through the app's screens as the start joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UsbSerialScreensTest {
    private lateinit var phone: Phone

    @Before fun start() {
        HostUsb.plug(far = HostUsb.simLogger(SimLogger()))
        phone = Phone.start()
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
    }

    @After fun close() = phone.close()

    private fun waitFor(text: String) {
        repeat(80) { if (phone.texts().any { it.contains(text) }) return; phone.pause(100) }
        fail("no '$text' on screen: ${phone.texts()}")
    }

    /** Connect over USB from the connect screen: the permission prompt is answered, the device tab reads the logger. */
    @Test
    fun connectsOverUsbAfterThePermissionPrompt() {
        phone.tap("新建连接")
        phone.tap("连接@1") // the USB row's button (the debug TCP one comes after it)
        phone.answerPermissions(true)
        waitFor("860000000000001")
        waitFor("921600 8N1")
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
}
