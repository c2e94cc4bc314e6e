/*
 * Builds the app's shared objects once from a Context and holds the collection state that the
 * screens observe. The client wraps the session, and creating the update source store also points
 * StaticHost at it. activeStationName and activeDevice are Compose state, so UI that reads them
 * recomposes when they change. exit disconnects the session and then clears both.
 */
package com.melvira.tdlogger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.CollectorSession
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.data.ConsentStore
import com.melvira.tdlogger.data.ProfileStore
import com.melvira.tdlogger.data.StationStore

/** 手动 DI 容器。 */
class AppContainer(context: Context) {
    val session = CollectorSession(context)
    val client = CollectorClient(session)
    val scanner = BluetoothScanner(context)
    val profiles = ProfileStore(context)
    val stations = StationStore(context)
    val consent = ConsentStore(context)

    /** 当前更新源（StaticHost 从其取源）。 */
    val updateSource = com.melvira.tdlogger.core.net.UpdateSourceStore(context).also {
        // The lambda reads it.current each time StaticHost invokes it, so a later change of the
        // current source is seen without reassigning the provider.
        com.melvira.tdlogger.core.net.StaticHost.sourceProvider = { it.current }
    }

    /** 重启闸。 */
    val restart = com.melvira.tdlogger.core.RestartGate()

    /** 当前激活的打卡名；null=未打卡。 */
    var activeStationName by mutableStateOf<String?>(null)

    /** 当前挂机采集的设备；null=未挂机。 */
    var activeDevice by mutableStateOf<com.melvira.tdlogger.data.DeviceEntry?>(null)

    /** 退出采集：断开设备，结束当前会话（不再有挂机设备与打卡站点）。 */
    fun exit() {
        session.disconnect()
        activeDevice = null
        activeStationName = null
    }
}
