/*
 * Drives the app's MQTT cloud path end to end against a local broker, a sign-in server and a
 * simulated logger bridged to MQTT. The station is stored in the app's directory before the UI
 * connects, so 写入采集器 has coordinates to send. One connect caches the sign-in token in
 * cloud-token.json, a second connect must leave that file unchanged, and logging out deletes it. A
 * later wrong password must fail sign-in without recreating the file.
 */
package com.melvira.tdlogger.ui

import androidx.compose.ui.semantics.SemanticsActions
import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.startBroker
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.cloud.CloudSignIn
import com.melvira.tdlogger.host.logger.LoggerMqttHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The MQTT cloud link from the UI: configure, sign in (token cached), connect, write the station, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CloudJobsTest {
    private val app = RuntimeEnvironment.getApplication() as TDLoggerApp

    private fun Phone.configure(password: String) {
        tap("设备菜单"); pause(400); tap("配置"); pause(400)
        tap("MQTT")
        // 设备名称, then 用户名, 密码, IMEI, 设备密码
        val fields = host.nodes().filter { it.config.contains(SemanticsActions.SetText) }
        // Values go to the text fields after the first, in screen order, so a change to the form's
        // field order shifts every value.
        listOf("demo", password, "860000000000003", "1234").forEachIndexed { i, v -> host.setText(fields[i + 1], v) }
        pause(200)
        tap("保存")
    }

    /**
     * Ends on the start screen, where 新建连接 shows, so the next 连接 starts a fresh session.
     */
    private fun Phone.leave() { tap("退出"); tap("退出"); waitFor("新建连接") }

    @Test
    fun signsInOnceConnectsWritesTheStationAndLogsOut() {
        val broker = startBroker()
        val logger = SimLogger(imei = "860000000000003", password = "1234")
        val cache = File(app.filesDir, "cloud-token.json")
        val phone = Phone.start()
        try {
            // The sign-in server listens on the port of the URI in the tdlogger.cloud.base
            // property; both use blocks close their hosts when the test ends, pass or fail.
            CloudSignIn(URI(System.getProperty("tdlogger.cloud.base")).port).use {
                LoggerMqttHost(logger).use {
                    val stations = app.container.stations
                    val device = stations.registerSession("云站", "云1", "dl800", DeviceConfig())!!
                    stations.saveStation(stations.stationOfDevice(device.id)!!.id, "云站", "", 30.5, 114.25, 20.0)
                    phone.tap("我已阅读并同意隐私政策")
                    phone.tap("同意并进入")
                    phone.configure("demo1234")
                    phone.tap("连接")
                    phone.waitFor("已读取 13 项设备状态", 20_000)
                    phone.waitFor("860000000000003")
                    // Kept to compare against the file after the second connect.
                    val token = cache.readText()
                    phone.reach("写入采集器")
                    phone.waitFor("云站 · 30.5 / 114.25 / 20")
                    val status = runBlocking { app.container.client.readStatus() }
                    // Read through the app's client rather than the screen, so the values are what
                    // the logger now reports.
                    assertEquals(listOf("云站", "30.5", "114.25", "20"), listOf("Station name", "Latitude", "Longitude", "Altitude").map { status[it] })
                    // the data tab reads the latest record over MQTT
                    phone.tap("数据"); phone.waitFor("SetPoint")
                    phone.tap("数据表"); phone.pause(400); phone.tap("Minute"); phone.tap("表格")
                    phone.waitFor("AirT(AirT_Avg degC)", 20_000)
                    phone.leave()

                    // The cached token is reused on the next connect.
                    phone.tap("连接")
                    phone.waitFor("已读取 13 项设备状态", 20_000)
                    assertEquals(token, cache.readText())
                    phone.leave()

                    // Logging out clears it; then a wrong password gives the sign-in error.
                    phone.tap("设置")
                    phone.reach("退出云端登录")
                    phone.waitFor("云端登录凭据已清除")
                    assertFalse(cache.exists())
                    phone.back()
                    phone.configure("wrong")
                    phone.tap("连接")
                    phone.waitFor("用户名或密码错误", 20_000)
                    assertTrue(!cache.exists())
                }
            }
        } finally {
            // Disconnect before closing the phone; the broker is null-checked because
            // startBroker's result is nullable.
            app.container.session.disconnect()
            phone.close()
            broker?.destroy()
        }
    }
}
