package com.melvira.tdlogger.ui

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import com.melvira.tdlogger.host.HostUsb
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.ByteDevice
import com.melvira.tdlogger.host.logger.SimLogger
import com.melvira.tdlogger.host.update.UpdateServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The firmware screen from the start: the update server's index, a download or a local file, the critical hint, a flash over USB into the simulated logger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FirmwareScreenTest {
    private val server = UpdateServer()
    private val logger = SimLogger()
    private lateinit var phone: Phone

    @After fun close() {
        phone.close()
        server.close()
    }

    private fun openFirmware(far: ByteDevice = HostUsb.simLogger(logger)) {
        HostUsb.plug(far = far)
        phone = Phone.start()
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
        phone.tap("固件升级")
    }

    /** The flash's foreground notification (FirmwareGuardService), null once it has ended. */
    private fun notification(): Notification? =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(17990)

    /** 开始升级: the index's critical hint applies (the device's version unknown), so it asks; going on takes the tick. */
    private fun startPastTheHint() {
        phone.tap("开始升级")
        phone.waitFor("升级到 261001 起的固件会清空存储（无法确认设备版本，按适用处理）")
        phone.tap("继续升级")
        phone.waitFor("升级前请确认")
        phone.host.click(phone.host.nodes().single { it.config.contains(SemanticsProperties.ToggleableState) }) // 我已阅读并完成上述事项
        phone.tap("继续升级")
        phone.waitFor("等待在系统弹窗中点击「允许」")
        assertEquals("正在升级采集器固件", notification()!!.extras.getString(Notification.EXTRA_TITLE))
        phone.answerPermissions(true)
    }

    /** Both servers down, then up: refresh fails, retry loads; a version downloaded and flashed; the logger then runs it. */
    @Test
    fun flashesAServerVersionAfterARetry() {
        UpdateServer().apply { useAsHosts(); close() }
        openFirmware()
        phone.tap("刷新清单")
        phone.waitFor("获取固件清单失败")
        server.useAsHosts()
        phone.tap("重试")
        phone.waitFor("V1.2.261001")
        phone.tap("获取")
        phone.waitFor("DL800_V1.2.261001.bin（服务器 · 2.4 KB）")
        startPastTheHint()
        phone.waitFor("升级成功，设备已启动：DL800")
        assertNull(notification())

        phone.tap("返回")
        phone.tap("新建连接")
        phone.tap("连接@1")
        phone.waitFor("DL800 V1.2 261001")
    }

    /** Connected over USB, entered from the device tab: the version read, the session closed, the server's image flashed; the logger then runs it. */
    @Test
    fun flashesFromTheDeviceTabOfAUsbSession() {
        server.useAsHosts()
        HostUsb.plug(far = HostUsb.simLogger(logger))
        phone = Phone.start()
        phone.enterAndConnectUsb()
        phone.scrollTo("固件升级只走 USB")
        phone.tap("固件升级")
        phone.waitFor("将先断开当前连接")
        phone.tap("进入")
        phone.waitFor("DL800 V2.1 260921")
        phone.tap("获取")
        phone.waitFor("DL800_V1.2.261001.bin（服务器 · 2.4 KB）")
        phone.tap("开始升级")
        phone.waitFor("升级前请确认")
        phone.host.click(phone.host.nodes().single { it.config.contains(SemanticsProperties.ToggleableState) })
        phone.tap("继续升级")
        phone.waitFor("升级成功，设备已启动：DL800")

        phone.tap("返回")
        phone.tap("新建连接")
        phone.tap("连接@1")
        phone.waitFor("DL800 V1.2 261001")
    }

    /** A local file picked through the document picker (shown by its name), its flash cancelled while the logger takes the first packet. */
    @Test
    fun cancelsAFlashMidway() {
        server.useAsHosts()
        val sim = HostUsb.simLogger(logger)
        val held = CountDownLatch(1)
        // the logger takes the first data packet (the only one over 1000 bytes so far) once 中止 has been tapped
        openFirmware { bytes -> if (bytes.size > 1000) held.await(10, TimeUnit.SECONDS); sim.feed(bytes) }
        phone.waitFor("V1.2.261001")
        phone.tap("本地文件")
        phone.tap("选择固件文件…")
        phone.pick(File("stubs/update/firmware/DL800_V1.2.261001.bin"))
        phone.waitFor("DL800_V1.2.261001.bin（本地 · 2.4 KB）")
        startPastTheHint()
        phone.waitFor("开始传输：3 包")
        phone.tap("中止")
        held.countDown()
        phone.waitFor("已中止：已写入 1024 字节，设备需重新升级")
        assertNull(notification())
    }
}
