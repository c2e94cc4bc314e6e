/*
 * Drives the station directory and the debug TCP connection through MainActivity by way of Phone.
 * After the taps it checks the container's station store, its recent profiles and the session
 * state. The container is the application's own, so a station registered on it before the consent
 * appears in the directory that the phone then reaches.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The station directory and the debug TCP connection, driven through MainActivity as the start builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StationsScreenTest {
    private val container = (RuntimeEnvironment.getApplication() as TDLoggerApp).container
    private val phone = Phone.start()

    @After fun close() = phone.close()

    /**
     * Opens a menu by its label and picks an item, pausing 400 ms after each tap.
     */
    private fun menu(label: String, item: String) { phone.tap(label); phone.pause(400); phone.tap(item); phone.pause(400) }

    @Test
    fun editsStationsAndDevices() {
        val store = container.stations
        // One station, 北坡站, with one device 1号 of model dl800, exists before the screen is
        // reached.
        store.registerSession("北坡站", "1号", "dl800", DeviceConfig())
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")

        // A blank station name is refused; a new one is saved.
        menu("站点菜单", "编辑站点")
        // Saving the blank name changes nothing. Only the second name, 北坡一站, ends up in the store.
        phone.type("站点名称", " ")
        phone.tap("保存")
        phone.type("站点名称", "北坡一站")
        phone.tap("保存")
        assertEquals(listOf("北坡一站"), store.stations.value.map { it.name })

        menu("站点菜单", "添加设备")
        phone.type("设备名称", "2号")
        phone.tap("保存")
        menu("设备菜单", "配置")
        phone.tap("DL300")
        phone.tap("保存")
        menu("设备菜单", "改名")
        phone.type("设备名称", "3号")
        phone.tap("确定")
        // The added device, set to DL300 and renamed from 2号 to 3号, follows 1号. The store keeps
        // models as dl800 and dl300.
        assertEquals(listOf("1号" to "dl800", "3号" to "dl300"), store.stations.value.single().devices.map { it.name to it.model })

        menu("设备菜单", "移到站点")
        phone.type("站点", "南站")
        phone.tap("确定")
        // Moving 3号 to a name that is not in the directory leaves a second station, 南站, holding
        // only that device.
        assertEquals(listOf("北坡一站" to listOf("1号"), "南站" to listOf("3号")), store.stations.value.map { s -> s.name to s.devices.map { it.name } })

        menu("站点菜单", "删除站点")
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 100)
        phone.tap("删除")
        menu("设备菜单", "删除")
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 100)
        phone.tap("删除")
        // After both deletes, 南站 and 1号 are gone and 北坡一站 remains with no devices.
        assertEquals(listOf("北坡一站" to 0), store.stations.value.map { it.name to it.devices.size })
    }

    @Test
    fun connectsOverDebugTcpLeavesAndLosesTheLink() {
        val sim = LoggerTcpHost(SimLogger(), 0)
        phone.enterAndConnect(sim.port)
        phone.waitFor("127.0.0.1:${sim.port} · 已连接")
        // The first recent profile is the one just used: debug TCP on the simulated logger's port.
        assertEquals(LinkKind.DEBUG_TCP to sim.port, container.profiles.recents().first().let { it.kind to it.port })

        // Leaving asks first, then disconnects.
        phone.tap("退出")
        phone.tap("退出")
        phone.waitFor("新建连接")
        assertEquals(TransportState.IDLE, container.session.state.value)

        phone.connectTcp(sim.port)
        // Closing the server under a live link must surface 连接已断开; 返回 then leads back to the
        // connect list.
        sim.close()
        phone.waitFor("连接已断开")
        phone.tap("返回")
        phone.waitFor("新建连接")
    }
}
