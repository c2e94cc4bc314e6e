package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import org.junit.After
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
    fun statusMemoryAndClockSync() {
        phone.enterAndConnect(sim.port)
        phone.waitFor("已读取 13 项设备状态")
        phone.waitFor("/ 16.0 MB")
        phone.waitFor("刷新设备状态")
        phone.tap("同步手机时间")
        phone.waitFor("时间已同步：now:")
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
