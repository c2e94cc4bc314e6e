package com.melvira.tdlogger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The station directory and the ad-hoc connection, driven through their screens. */
@RunWith(RobolectricTestRunner::class)
class StationsScreenTest {
    private val container = (RuntimeEnvironment.getApplication() as TDLoggerApp).container
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private lateinit var host: ComposeHost

    @After fun close() = host.close()

    private fun tap(node: SemanticsNode) { host.performOnClick(node); host.advance(400) }
    private fun tap(text: String) = tap(host.onText(text))
    private fun described(label: String): List<SemanticsNode> =
        host.nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }
    private fun fields() = host.nodes().filter { it.config.getOrNull(SemanticsProperties.EditableText) != null }

    @Test
    fun addsMovesAndDeletes() {
        val store = container.stations
        store.registerSession("北坡站", "1号", "dl800", DeviceConfig())
        host = ComposeHost(activity) { StationsScreen(container, {}, {}, {}, {}, {}, {}, {}) }

        tap(described("站点菜单").single())
        tap("添加设备")
        host.setText(fields().first(), "2号")
        tap("保存")
        assertEquals(listOf("1号", "2号"), store.stations.value.single().devices.map { it.name })

        tap(described("设备菜单")[1])
        tap("移到站点")
        host.setText(fields().single(), "南站")
        tap("确定")
        val moved = store.stations.value.first { it.devices.any { d -> d.name == "2号" } }
        assertEquals("南站", moved.name)

        tap(described("站点菜单")[1])
        tap("删除站点")
        host.advance(DANGER_CONFIRM_SECONDS * 1000L + 100)
        tap("删除")
        assertEquals(listOf("北坡站"), store.stations.value.map { it.name })
    }

    @Test
    fun connectsOverDebugTcpAndRemembersIt() {
        var connected = false
        LoggerTcpHost(SimLogger(), 0).use { sim ->
            host = ComposeHost(activity) { ConnectScreen(container, {}, { connected = true }) }
            host.setText(fields()[0], "127.0.0.1")
            host.setText(fields()[1], sim.port.toString())
            host.render()
            tap("连接")
            repeat(200) { if (!connected) { Thread.sleep(25); host.render() } }
            assertTrue(connected)
            assertEquals(TransportState.CONNECTED, container.session.state.value)
            assertEquals(LinkKind.DEBUG_TCP to sim.port, container.profiles.recents().first().let { it.kind to it.port })
            container.session.disconnect()
        }
    }
}
