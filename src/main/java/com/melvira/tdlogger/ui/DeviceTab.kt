/*
 * Renders the collector management tab and runs the commands behind it. DeviceTab keeps its
 * results in the DeviceTabMemory it is given. It reads status once if that memory is not yet
 * marked loaded, and it ticks a phone clock to compare with the collector's clock. Every command
 * checks the combined busy flag and then the restart state. It then sets the local busy flag,
 * launches on the composition scope and clears the flag in finally. The top-level helpers repeat
 * this through the MutableState objects they receive. Results and errors share one message banner,
 * and cancelled calls are not reported.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.data.Station
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Shared by two jobs: parsing the collector's clock reply and formatting the phone clock row, so
 * both rows use the same layout. Locale.US keeps the digits ASCII whatever the phone language is.
 */
private val TIME_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
private val CLOCK_FMT = SimpleDateFormat("HH:mm:ss", Locale.US)

/**
 * Checks only the digit shape, not the ranges. The first match anywhere in the reply is taken, so
 * text around the timestamp is ignored.
 */
private val DEVICE_TIME = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""")

/** Pull a parsable timestamp out of the raw clock reply, or null if there is none. */
private fun parseDeviceTime(raw: String): Long? =
    DEVICE_TIME.find(raw)?.value
        ?.let { runCatching { TIME_FMT.parse(it)?.time }.getOrNull() }

/** Describe how far the collector's clock is from the phone's. */
private fun diffText(diffSec: Long): String {
    // diffSec is phone time minus collector time, in whole seconds. A positive value means the
    // phone is ahead, and that picks the "慢约" wording.
    val s = kotlin.math.abs(diffSec)
    val fast = diffSec > 0
    // The bands are: under 2 s counts as matching, under 90 s is shown in seconds, under 5400 s in
    // minutes, and anything longer in hours. Integer division truncates, so 150 gives 2 minutes,
    // 7199 gives 1 hour and -40 gives "快约 40 秒".
    return when {
        s < 2 -> "基本一致（不到 2 秒）"
        s < 90 -> "采集器比手机${if (fast) "慢约 " else "快约 "}$s 秒"
        s < 90 * 60 -> "采集器比手机${if (fast) "慢约 " else "快约 "}${s / 60} 分钟"
        else -> "采集器比手机${if (fast) "慢约 " else "快约 "}${s / 3600} 小时"
    }
}

/**
 * Device management: live status, the collector's clock, 4G and Bluetooth
 * status, station information and device operations. All commands share one
 * busy flag so two of them never overlap.
 */
@Composable
fun DeviceTab(
    container: AppContainer,
    memory: DeviceTabMemory,
    modifier: Modifier = Modifier,
    onFirmware: () -> Unit = {},
) {
    // Tied to this composition. Leaving the tab cancels any command still running, and the
    // isCancelled checks keep that cancellation out of the banner.
    val scope = rememberCoroutineScope()
    val sessionBusy by container.session.busy.collectAsState()
    val localBusyState = remember { mutableStateOf(false) }
    var localBusy by localBusyState
    // sessionBusy is set outside this tab and localBusy by this tab's commands. Either one
    // disables the buttons. Each command reads the value from the latest composition.
    val busy = localBusy || sessionBusy

    // These delegate to MutableState objects held by memory. Values survive as long as that memory
    // does, not just this composition.
    var statusMap by memory.statusMap
    var memoryInfo by memory.storage
    var btLines by memory.btLines
    var btError by memory.btError
    val confirmState = remember { mutableStateOf<ConfirmAction?>(null) }
    var confirm by confirmState

    // rememberSaveable keeps the expanded flags across configuration changes. The mobile flag is
    // passed on as a state object because loadMobile sets it to true after a read.
    var statusExpanded by rememberSaveable { mutableStateOf(false) }
    val mobileExpandedState = rememberSaveable { mutableStateOf(false) }

    var message by memory.message
    var messageOk by memory.messageOk
    fun report(text: String, ok: Boolean) {
        message = text; messageOk = ok
    }

    // Kind of the current link; Bluetooth status is not offered over BLE.
    val linkKind = container.session.transport.collectAsState().value?.link?.kind

    var deviceTime by memory.deviceTime
    var deviceTimeReadAt by memory.deviceTimeReadAt
    var deviceTimeDiffSec by memory.deviceTimeDiffSec
    // Phone clock, ticked once a second for the time card.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Seconds left while the collector restarts.
    val restartIn = rememberRestartWait(container)

    val editingStationState = remember { mutableStateOf<Station?>(null) }
    var editingStation by editingStationState

    var stationName by memory.stationName
    var latitude by memory.latitude
    var longitude by memory.longitude
    var altitude by memory.altitude

    // Returns true and posts the remaining seconds when a restart is in progress. Each caller
    // returns early on true, so no command is sent to a rebooting collector.
    fun restarting(): Boolean = deviceTabRestarting(container, memory.message, memory.messageOk)

    /**
     * Read the collector's clock and work out how far it is from the phone's.
     */
    suspend fun loadTime() {
        // Any failure, including a bad reply, is swallowed here. Callers still report their own
        // outcome.
        runCatching {
            val reading = container.client.readTime()
            // Taken after the reply arrives, so the computed difference includes the link delay.
            val stamp = System.currentTimeMillis()
            deviceTime = reading
            deviceTimeReadAt = CLOCK_FMT.format(Date(stamp))
            val device = parseDeviceTime(reading)
            // Null when no timestamp can be parsed, which hides the 时差 row. For example, a parsed
            // time 65 s behind the stamp gives 65.
            deviceTimeDiffSec = device?.let { (stamp - it) / 1000 }
        }
        // A failed read keeps the old values on screen.
    }

    fun loadStatus() {
        if (busy) return
        if (restarting()) return
        localBusy = true
        scope.launch {
            try {
                runCatching {
                    val map = container.client.readStatus()
                    statusMap = map
                    // A key missing from the reply keeps the value already entered for the station
                    // fields instead of blanking it.
                    stationName = map["Station name"] ?: stationName
                    latitude = map["Latitude"] ?: latitude
                    longitude = map["Longitude"] ?: longitude
                    altitude = map["Altitude"] ?: altitude
                    // Marks memory as loaded, so the LaunchedEffect below skips the automatic read
                    // when the tab is shown again.
                    memory.loaded.value = true
                    map
                }.onSuccess { map ->
                    report("已读取 ${map.size} 项设备状态", true)
                }.onFailure {
                    if (!isCancelled(it)) report("读取状态失败：${errorText(it)}", false)
                }
                // Runs whether or not the status read succeeded. A memory-card failure leaves the
                // old value and posts no message.
                runCatching { container.client.readMemory() }.onSuccess { memoryInfo = it }
                // The clock is read last and inside the same busy window. Its failure does not
                // change the status message.
                loadTime()
            } finally {
                localBusy = false
            }
        }
    }

    // Passes the state objects themselves, not their values, so the helper writes its results
    // straight into memory and the shared busy flag.
    fun loadBt() = deviceTabLoadBt(busy, scope, container, memory.message, memory.messageOk, localBusyState, memory.btLines, memory.btError)

    fun syncTime() {
        if (busy) return
        if (restarting()) return
        localBusy = true
        scope.launch {
            try {
                runCatching { container.client.syncTime() }
                    .onSuccess {
                        // The reply text is shown as returned. The clock is then read again, so
                        // the time card and 时差 row reflect the new setting.
                        report("时间已同步：$it", true)
                        loadTime()
                    }
                    .onFailure {
                        if (!isCancelled(it)) report("同步时间失败：${errorText(it)}", false)
                    }
            } finally {
                localBusy = false
            }
        }
    }

    // Sends block through the shared helper, so the action gets the same busy and restart checks.
    // label becomes the prefix of the 完成 or 失败 message.
    fun runAction(label: String, block: suspend () -> Unit) =
        runDeviceTabAction(busy, scope, container, memory.message, memory.messageOk, localBusyState, label, block)

    LaunchedEffect(Unit) {
        // Runs once when the tab enters composition, and only if no earlier status read has
        // succeeded.
        if (!memory.loaded.value) loadStatus()
    }
    // Tick the phone clock once a second.
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition and LaunchedEffect cancels its
        // coroutine.
        while (true) {
            now.value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    confirm?.let { pending ->
        DangerConfirmDialog(
            pending.title,
            pending.text,
            pending.label,
            { confirm = null },
            {
                // The dialog is cleared before the action starts, so it closes at once. The action
                // still goes through runAction and can be refused if something is busy or
                // restarting.
                confirm = null
                runAction(pending.title) { pending.action() }
            },
            pending.seconds,
        )
    }

    // Keys absent from the status reply show as empty strings, not as missing rows.
    val dataloggerName = statusMap["Datalogger name"].orEmpty()
    val stationLabel = statusMap["Station name"].orEmpty()
    val osVersion = statusMap["Os version"].orEmpty()
    val imei = statusMap["Imei"].orEmpty()
    val runningProgram = statusMap["Running program"].orEmpty()
    val publicVarCount = statusMap["Public var quantity"].orEmpty()
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Locked while the collector restarts. The label checks the restart state before busy,
            // so the countdown wording wins when both apply.
            OutlinedButton(
                onClick = { loadStatus() },
                enabled = !busy && restartIn <= 0,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (restartIn > 0) "采集器启动中" else if (busy) "正在读取…" else "刷新设备状态", maxLines = 1) }
        }

        item {
            if (message.isNotEmpty()) {
                StatusBanner(if (messageOk) Severity.Ok else Severity.Error, message)
            }
        }

        // While the collector reboots, warn with a countdown.
        item {
            if (restartIn > 0) {
                StatusBanner(
                    Severity.Warning,
                    "采集器正在重启，约 1 分钟后恢复。请勿断电，不要在此期间发送其它命令（$restartIn 秒）。",
                )
            }
        }

        item {
            SectionCard("采集器时间") {
                // Shows the last successful reading. Because a failed read does not clear it, this
                // value can be older than the phone clock row.
                InfoRow("当前时间", deviceTime.ifBlank { "未读取" }, dense = true)
                InfoRow("读取时间", deviceTimeReadAt, dense = true)
                InfoRow("手机时间", TIME_FMT.format(Date(now.value)), dense = true)
                deviceTimeDiffSec?.let { InfoRow("时差", diffText(it), dense = true) }
                CompactButton("同步手机时间", enabled = !busy) { syncTime() }
            }
        }

        item {
            SectionCard("设备信息") {
                InfoRow("型号", dataloggerName, dense = true)
                InfoRow("站点", stationLabel, dense = true)
                InfoRow("Os version", osVersion, dense = true)
                InfoRow("IMEI", imei, dense = true)
                InfoRow("4G status", statusMap["4G status"].orEmpty(), dense = true)
                InfoRow("当前程序", runningProgram, dense = true)
                InfoRow("公共变量", publicVarCount, dense = true)
                // Reads 未读取 until a memory-card read succeeds. The percentage uses one decimal
                // place in the default locale.
                InfoRow("内存卡", memoryInfo?.let { "${formatSize(it.usedBytes)} / ${formatSize(it.baseBytes)}（可用 ${"%.1f".format(it.freePercent)}%）" } ?: "未读取", dense = true)
            }
        }

        // Gets the raw state objects so it can run its own commands under the shared busy flag.
        // editingStationState is passed in as well, and a non-null value there opens the station
        // dialog at the end of this function.
        item {
            StationSectionItem(
                container, memory.stationName, memory.latitude, memory.longitude, memory.altitude, busy, scope,
                localBusyState, memory.statusMap, memory.message, memory.messageOk, editingStationState,
            )
        }

        item {
            SectionCard("全部状态") {
                TextButton(onClick = { statusExpanded = !statusExpanded }) {
                    Text(if (statusExpanded) "收起" else "展开（${statusMap.size} 项）")
                }
                if (statusExpanded) {
                    statusMap.forEach { (key, value) -> InfoRow(key, value, dense = true) }
                }
            }
        }

        // The 4G module is only read when asked.
        item {
            // Builds the 4G section from memory.mobileMap and the expanded flag, then invokes the
            // result with the trailing call.
            MobileSectionContent(memory.mobileMap, mobileExpandedState, busy, scope, container, memory.message, memory.messageOk, localBusyState)()
        }

        // The Bluetooth status section is left out when the current link is BT_BLE. A null link
        // kind still shows it.
        if (linkKind != LinkKind.BT_BLE) {
            item {
                SectionCard("蓝牙状态") {
                    CompactButton("读取蓝牙状态", enabled = !busy) { loadBt() }
                    btError?.let { StatusBanner(Severity.Error, it) }
                    btLines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }

        item {
            SectionCard("设备操作") {
                Text("涉及控制采集器的操作，部分会要求确认。", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Powering the 4G module on runs at once. Powering it off goes through a timed
                    // confirmation because it cuts 4G communication.
                    OutlinedButton(
                        onClick = { runAction("4G 模块加电") { container.client.set4g(true) } },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("4G 加电") }
                    OutlinedButton(
                        onClick = {
                            confirm = ConfirmAction("4G 模块断电", "断电后 4G 通信会中断。", "确认断电", DANGER_CONFIRM_SECONDS) {
                                container.client.set4g(false)
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("4G 断电") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = { runAction("蓝牙加电") { container.client.setBtPower(true) } },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("蓝牙加电") }
                    OutlinedButton(
                        onClick = { runAction("蓝牙断电") { container.client.setBtPower(false) } },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("蓝牙断电") }
                }
                // Also blocked during a restart. ClearStorageAction receives confirmState, the
                // same holder that drives the dialog above.
                CompactButton("清空数据存储", !busy && restartIn <= 0, ClearStorageAction(container, confirmState))
            }
        }

        item {
            MaintenanceSectionItem(busy, onFirmware, container, scope, memory.message, memory.messageOk, localBusyState, confirmState)
        }

        item {
            Button(
                onClick = ResetCollectorAction(container, confirmState),
                enabled = !busy && restartIn <= 0,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("重启采集器") }
        }

        item {
            Spacer(Modifier.height(24.dp))
        }
    }

    // Other station names exclude the entry being edited by id, so keeping its own name does not
    // clash. Saving writes to the station catalogue and then closes the dialog.
    editingStation?.let { station ->
        val otherNames = container.stations.stations.collectAsState().value
            .filter { it.id != station.id }
            .map { it.name }
        StationDialog(
            station,
            { editingStation = null },
            otherNames,
        ) { name, desc, lat, lon, alt ->
            container.stations.saveStation(station.id, name, desc, lat, lon, alt)
            editingStation = null
            report("站点信息已保存到目录", true)
        }
    }
}

/** 采集器重启中时拒绝命令并提示剩余秒数。 */
private fun deviceTabRestarting(container: AppContainer, message: MutableState<String>, messageOk: MutableState<Boolean>): Boolean {
    // Each caller checks busy first, so a busy tab returns quietly without posting this restart
    // notice.
    if (!container.restart.busy) return false
    report(message, messageOk, "采集器正在启动，还要等 ${container.restart.remaining.value} 秒", false)
    return true
}

/** Read the 4G module status on demand. */
internal fun loadMobile(
    busy: Boolean, scope: CoroutineScope, container: AppContainer,
    messageState: MutableState<String>, messageOkState: MutableState<Boolean>, ownBusyState: MutableState<Boolean>,
    mobileMapState: MutableState<Map<String, String>>, mobileExpandedState: MutableState<Boolean>,
) {
    if (busy) return
    if (deviceTabRestarting(container, messageState, messageOkState)) return
    ownBusyState.value = true
    scope.launch {
        try {
            runCatching { container.client.readMobileStatus() }
                .onSuccess { map ->
                    mobileMapState.value = map
                    // An empty reply is still stored and expanded, but it is reported as not ok
                    // with the missing-module hint.
                    mobileExpandedState.value = true
                    report(
                        messageState, messageOkState,
                        if (map.isEmpty()) "未读取到 4G 状态，本机可能未安装 4G 模块" else "已读取 ${map.size} 项 4G 状态",
                        map.isNotEmpty(),
                    )
                }
                .onFailure {
                    if (!isCancelled(it)) report(messageState, messageOkState, "读取 4G 状态失败：${errorText(it)}", false)
                }
        } finally {
            ownBusyState.value = false
        }
    }
}

/**
 * Reads the Bluetooth status. Success replaces the lines and clears the error. A failure keeps the
 * old lines and sets the error shown above them.
 */
internal fun deviceTabLoadBt(
    busy: Boolean, scope: CoroutineScope, container: AppContainer,
    message: MutableState<String>, messageOk: MutableState<Boolean>, ownBusy: MutableState<Boolean>,
    btLines: MutableState<List<String>>, btError: MutableState<String?>,
) {
    if (busy) return
    if (deviceTabRestarting(container, message, messageOk)) return
    ownBusy.value = true
    scope.launch {
        try {
            runCatching { container.client.readBtStatus() }
                .onSuccess {
                    btLines.value = it; btError.value = null
                    report(message, messageOk, "已读取蓝牙状态", true)
                }
                .onFailure {
                    if (!isCancelled(it)) {
                        btError.value = errorText(it)
                        report(message, messageOk, "读取蓝牙状态失败：${errorText(it)}", false)
                    }
                }
        } finally {
            ownBusy.value = false
        }
    }
}

/**
 * Runs an arbitrary suspend block under the tab's busy and restart rules, then reports "label 完成"
 * or "label 失败：…" in the shared banner.
 */
internal fun runDeviceTabAction(
    busy: Boolean, scope: CoroutineScope, container: AppContainer,
    message: MutableState<String>, messageOk: MutableState<Boolean>, ownBusy: MutableState<Boolean>,
    label: String, block: suspend () -> Unit,
) {
    if (busy) return
    if (deviceTabRestarting(container, message, messageOk)) return
    ownBusy.value = true
    scope.launch {
        try {
            runCatching { block() }
                .onSuccess { report(message, messageOk, "$label 完成", true) }
                .onFailure {
                    if (!isCancelled(it)) report(message, messageOk, "$label 失败：${errorText(it)}", false)
                }
        } finally {
            ownBusy.value = false
        }
    }
}

/**
 * A small outlined button with reduced padding and labelMedium text, used for commands inside
 * section cards.
 */
@Composable
internal fun CompactButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(8.dp),
    ) { Text(text, style = MaterialTheme.typography.labelMedium) }
}

/**
 * Strips "4G device " first and then "4G ", so "4G device IMEI" gives "IMEI" and "4G status" gives
 * "status". Keys without either prefix come back unchanged.
 */
internal fun String.shortMobileKey() =
    removePrefix("4G device ").removePrefix("4G ")
