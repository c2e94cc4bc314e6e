package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.HostUsb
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
    private val logger = SimLogger()
    private val sim = LoggerTcpHost(logger, 0)
    private val phone by lazy { Phone.start() }

    /** The logger's own answer to [command], asked past the app. */
    private fun ask(command: String) = String(logger.link().feed("$command\n".toByteArray()))

    /** Waits until the row [key] shows [value] (a key and its value are two texts in a row, each node's own). */
    private fun Phone.row(key: String, value: String) {
        repeat(100) { if (host.nodes().map { host.textOf(it).trim() }.zipWithNext().contains(key to value)) return; pause(100) }
        error("no row $key = $value: ${texts()}")
    }

    private fun Phone.confirm(label: String) {
        pause(DANGER_CONFIRM_SECONDS * 1000L + 200)
        tap(label)
    }

    /** The list's first item: the message banner (and the restart wait) above the cards. */
    private fun Phone.top(text: String, present: Boolean = true, ms: Long = 15_000) {
        scroll(-10_000f)
        waitFor(text, ms, present)
    }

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
        // the logger goes away: a command is refused and stays in the field
        sim.close()
        phone.waitFor("对端已关闭连接")
        phone.type("输入命令", "-get os version")
        phone.tap("发送")
        phone.waitFor("尚未建立连接")
        assertTrue(phone.texts().contains("-get os version"))
    }

    @Test
    fun mobileAndBluetoothPowerAsTheirStatusShowsAndUploadNow() {
        phone.enterAndConnect(sim.port)
        phone.waitFor("已读取 13 项设备状态")
        phone.reach("4G 断电")
        phone.confirm("确认断电")
        phone.scrollTo("跟随程序")
        phone.tap("读取")
        phone.scrollTo("registered")
        phone.row("power", "off")
        phone.reach("4G 加电")
        phone.reach("重新读取")
        phone.row("power", "on")
        phone.reach("跟随程序")
        phone.top("4G 恢复自动 完成")
        phone.reach("重新读取")
        phone.row("power", "auto")

        phone.reach("蓝牙断电")
        phone.reach("读取蓝牙状态")
        phone.scrollTo("Bt state: off")
        phone.reach("蓝牙加电")
        phone.reach("读取蓝牙状态")
        phone.scrollTo("Bt power: on")

        phone.reach("立即上传数据")
        phone.top("立即上传数据 完成")
    }

    @Test
    fun rebootAndResetWaitForTheRestart() {
        phone.enterAndConnect(sim.port)
        phone.waitFor("已读取 13 项设备状态")
        phone.reach("重启采集器")
        phone.confirm("重启")
        phone.top("重启采集器 完成")
        phone.waitFor("采集器正在重启")
        phone.top("采集器正在重启", present = false, ms = 20_000)

        assertTrue(ask("-get max_record Minute").substringAfter(": ").trim().toInt() > 1)
        phone.reach("清空数据存储")
        phone.confirm("清空")
        phone.top("清空数据存储 完成")
        phone.waitFor("采集器正在重启")
        assertEquals("max_record: 1", ask("-get max_record Minute").trim())
        phone.top("采集器正在重启", present = false, ms = 20_000)
    }

    /** Over USB the main screen offers 加入通讯录 (not on the debug link); the station it files goes to the logger. */
    @Test
    fun joinsTheDirectoryOverUsbAndWritesTheStationToTheLogger() {
        HostUsb.plug(far = HostUsb.simLogger(logger))
        phone.enterAndConnectUsb()
        phone.tap("加入通讯录")
        phone.type("站点", "北坡站")
        phone.tap("加入通讯录")
        phone.reach("编辑站点")
        phone.type("纬度", "30.25")
        phone.type("经度", "120.5")
        phone.type("海拔", "8")
        phone.tap("保存")
        phone.waitFor("30.25°N 120.5°E · 8 m")
        phone.reach("写入采集器")
        phone.top("站点信息已写入采集器")
        val status = ask("-get status")
        listOf("Station name: 北坡站", "Latitude: 30.25", "Longitude: 120.5", "Altitude: 8").forEach { assertTrue(status, status.contains(it)) }
    }
}
