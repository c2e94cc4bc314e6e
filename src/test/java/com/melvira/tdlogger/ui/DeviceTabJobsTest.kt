package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The device and terminal tabs over the debug TCP link, each reply computed by the simulated logger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeviceTabJobsTest {
    private val sim = LoggerTcpHost(SimLogger(), 0)
    private val phone = Phone.start()

    @After fun close() { phone.close(); sim.close() }

    @Test
    fun statusClockPowerAndRestarts() {
        phone.enterAndConnect(sim.port)
        phone.waitFor("已读取 13 项设备状态")
        phone.waitFor("/ 16.0 MB")
        phone.waitFor("刷新设备状态")
        phone.tap("同步手机时间")
        phone.waitFor("时间已同步：now:")

        phone.reach("蓝牙断电")
        phone.scroll(-10_000f)
        phone.waitFor("蓝牙断电 完成")
        phone.reach("读取蓝牙状态")
        phone.waitFor("Bt state: off")
        phone.reach("读取 4G 状态")
        phone.waitFor("registered")
        phone.reach("4G 断电")
        phone.pause(3100)
        phone.tap("确认断电")
        phone.pause(500)
        phone.scroll(-10_000f)
        phone.waitFor("4G 模块断电 完成")
        phone.reach("刷新设备状态")
        phone.waitFor("已读取 13 项设备状态")
        phone.texts().let { assertEquals("off", it[it.indexOf("4G status") + 1]) }

        phone.reach("立即上传数据")
        phone.scroll(-10_000f)
        phone.waitFor("立即上传数据 完成")
        // Reset, then the restart wait refuses commands until the logger is back; then reboot.
        phone.reach("清空数据存储")
        phone.pause(3100)
        phone.tap("清空")
        phone.pause(500)
        phone.scroll(-10_000f)
        phone.waitFor("清空数据存储 完成")
        phone.waitFor("采集器正在重启")
        phone.waitFor("刷新设备状态", 20_000)
        phone.reach("重启采集器")
        phone.pause(3100)
        phone.tap("重启")
        phone.scroll(-10_000f)
        phone.waitFor("重启采集器 完成")
        phone.waitFor("采集器启动中")
    }

    @Test
    fun terminalSendsShowsHexClearsAndExports() {
        phone.enterAndConnect(sim.port)
        phone.tap("终端")
        phone.pause(400)
        phone.type("输入命令", "-get datalogger name")
        phone.tap("发送")
        phone.waitFor("DL800")
        phone.tap("HEX")
        phone.waitFor("44 4C 38 30 30")
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "terminal-log.txt")
        phone.tap("导出")
        phone.pick(out)
        assertTrue(out.readText().contains("→ -get datalogger name"))
        phone.tap("清空")
        phone.waitFor("还没有收发记录")
    }
}
