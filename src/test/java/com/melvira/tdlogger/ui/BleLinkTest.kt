package com.melvira.tdlogger.ui

import android.bluetooth.BluetoothManager
import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.LogDir
import com.melvira.tdlogger.core.transport.BleUartTransport
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.data.DeviceChannel
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.host.HostBle
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Bluetooth LE through the app as the launcher starts it: scan, pick, bond, connect and read over the UART service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BleLinkTest {
    @Test
    fun picksTheRememberedLoggerAndReadsStatusAndClock() {
        LoggerTcpHost(SimLogger(), 0).use { sim ->
            val phone = Phone.start()
            val container = (phone.activity.application as TDLoggerApp).container
            val modules = HostBle.advertise(phone.activity, "DL800-A@127.0.0.1:${sim.port},DL800-B@127.0.0.1:${sim.port}")
            container.stations.registerSession("北坡站", "1号", "DL800", DeviceConfig(DeviceChannel.BT, modules[1].address))
            phone.tap("我已阅读并同意隐私政策")
            phone.tap("同意并进入")
            phone.tap("连接")
            phone.answerPermissions(true)

            // The remembered logger leads the list, though the other one is heard louder.
            val rows = phone.texts().filter { it.startsWith("DL800-") }
            assertEquals(listOf("DL800-B 上次", "DL800-A"), rows.map { it.substringBefore(" D8:") })
            phone.tap("DL800-B")
            repeat(300) { if (phone.texts().none { it.startsWith("基本一致") }) phone.pause(100) }
            assertTrue(phone.texts().any { it.startsWith("已读取 13 项设备状态") })
            assertTrue(phone.texts().any { it.startsWith("基本一致") })
            // The module lost the bytes that woke it: the status command went out again.
            assertEquals(2, container.session.log.value.count { it.dir == LogDir.TX && it.text == "-get status" })

            // Over BLE the module's own status is not offered, and the client refuses it with its reason.
            assertFalse(phone.texts().contains("读取蓝牙状态"))
            val refused = runCatching { runBlocking { container.client.readBtStatus() } }.exceptionOrNull()
            assertTrue(refused is IOException && refused.message!!.startsWith("蓝牙连接下无法读取模组参数"))

            // A table's latest records come whole over the module, zero bytes and all.
            phone.tap("文件")
            phone.waitFor("Main.DL8")
            phone.tap("下载数据")
            phone.waitFor("Minute")
            phone.tap("Minute")
            phone.tap("下载最新若干条")
            phone.tap("开始下载")
            phone.waitFor("已下载 1 张表 / 100 条记录")
            container.session.disconnect()
            modules.forEach { it.close() }
            phone.close()
        }
    }

    /** With Bluetooth off the connect is refused before any link, and the link says it failed. */
    @Test
    fun aConnectWithBluetoothOffFails() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        val link = BleUartTransport(context, LinkTarget(LinkKind.BT_BLE, "DL800-A", "D8:00:00:00:00:01"))
        assertTrue(runCatching { link.connect() }.exceptionOrNull()?.message == "蓝牙未开启")
        assertEquals(TransportState.FAILED, link.state.value)
    }
}
