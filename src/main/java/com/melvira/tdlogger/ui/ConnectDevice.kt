/*
 * Starts connections to saved devices and provides the Bluetooth picking UI. connectDevice
 * branches on the device's channel. USB either links at once or hands the probe list to a picker
 * state. Bluetooth either opens the picker or stores the device in pendingBt and launches the
 * permission request. MQTT first writes the cloud credentials into profiles. linkDevice is the
 * shared finish: it sets connectingId, waits for the outcome in a coroutine, then records the
 * device's use and makes it active. BluetoothPickerDialog seeds its list with bonded devices and
 * keeps a scan running while it is shown.
 */
package com.melvira.tdlogger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.core.bt.BtDevice
import com.melvira.tdlogger.core.bt.mergeScanResult
import com.melvira.tdlogger.core.bt.orderedForPick
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.core.transport.mqtt.MqttTarget
import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.data.DeviceChannel
import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MonoText
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.OfflineRed
import com.melvira.tdlogger.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 连接通讯录里的一台设备。USB：只有一个串口、或有上次用过的串口时直接连，否则先选一次；
 * 蓝牙：先申请权限（结果回到 [pendingBt] 的主人），再列出设备供选；4G：按设备配置连云端，并记为最近的云端账号。
 */
internal fun connectDevice(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    container: AppContainer,
    scope: CoroutineScope,
    connectingId: MutableState<String?>,
    onConnected: () -> Unit,
    context: Context,
    usbPickerFor: MutableState<Pair<DeviceEntry, List<UsbProbe>>?>,
    btPickerFor: MutableState<DeviceEntry?>,
    pendingBt: MutableState<DeviceEntry?>,
    device: DeviceEntry,
) {
    // Only one attempt runs at a time. linkDevice sets connectingId and clears it once the outcome
    // is known, so taps made in between are ignored.
    if (connectingId.value != null) return
    val config = device.config
    when (config.channel) {
        DeviceChannel.USB -> {
            val probes = listUsbProbes(context)
            // A lone probe is used whatever its name. With several probes, the one whose
            // deviceName equals the stored endpoint is chosen. For example, two probes and an
            // endpoint matching neither leave picked null, so the picker opens.
            val picked = probes.singleOrNull() ?: probes.firstOrNull { it.deviceName == config.endpoint }
            when {
                probes.isEmpty() -> report(notice, noticeOk, "没有检测到 USB 串口设备，请检查 OTG 线", false)
                picked != null -> linkDevice(notice, noticeOk, container, scope, connectingId, onConnected, device, LinkTarget(LinkKind.USB, device.name, picked.deviceName))
                else -> usbPickerFor.value = device to probes
            }
        }
        DeviceChannel.BT -> {
            val missing = missingBluetoothPermissions(context)
            if (missing.isEmpty()) btPickerFor.value = device
            else {
                // The permission result is handled by whoever owns pendingBt, so the device must
                // be stored before the launch.
                pendingBt.value = device
                permissionLauncher.launch(missing)
            }
        }
        DeviceChannel.MQTT -> {
            // When the config is incomplete, the check returns early and nothing is written to
            // profiles.
            if (!config.ready) {
                report(notice, noticeOk, "4G 连接参数不全，请先在设备配置里填写", false)
                return
            }
            // These cloud fields are written before the attempt, so they change even when the
            // connection then fails.
            container.profiles.apply {
                cloudUser = config.mqttUsername
                cloudPassword = config.mqttPassword
                cloudImei = config.endpoint
                cloudCommPassword = config.password
                cloudModel = device.model
            }
            val mqtt = MqttTarget(config.mqttUsername, config.mqttPassword, config.endpoint, device.model, config.password)
            linkDevice(notice, noticeOk, container, scope, connectingId, onConnected, device, LinkTarget(LinkKind.MQTT, device.name, config.endpoint, mqtt = mqtt))
        }
    }
}

/** 连上 [target] 并等结果；连上后记下使用时间与端点，设为当前设备与站点，进入主界面。 */
internal fun linkDevice(
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    container: AppContainer,
    scope: CoroutineScope,
    connectingId: MutableState<String?>,
    onConnected: () -> Unit,
    device: DeviceEntry,
    target: LinkTarget,
) {
    val session = container.session
    val stations = container.stations
    // Set before the coroutine starts, so a second tap that arrives before the launch runs is
    // already blocked by the check in connectDevice.
    connectingId.value = device.id
    scope.launch {
        session.connect(target)
        // The state returned here decides the branch below. connectingId is cleared whether or not
        // the link succeeded.
        val state = ConnectOutcome(session)(this)
        connectingId.value = null
        if (state != TransportState.CONNECTED) {
            // On failure, nothing about the device is recorded and onConnected is not called.
            report(notice, noticeOk, session.withDiagnostics(session.status.value), false)
            return@launch
        }
        // touch and rememberEndpoint run before findDevice, so the active device is the stored
        // entry with these updates applied. If the lookup returns null, the passed-in entry is
        // used.
        stations.touch(device.id)
        stations.rememberEndpoint(device.id, target.address)
        container.activeDevice = stations.findDevice(device.id) ?: device
        container.activeStationName = stations.stationOfDevice(device.id)?.name
        // Success clears the notice by reporting an empty message with ok set to true.
        report(notice, noticeOk, "", true)
        onConnected()
    }
}

/** 搜索、连接蓝牙设备还缺的运行时权限：Android 12 起是附近设备权限，之前是精确位置。 */
internal fun missingBluetoothPermissions(context: Context): Array<String> =
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else listOf(Manifest.permission.ACCESS_FINE_LOCATION))
        .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()

/** 开始 BLE 扫描：结果并入 [devices]（只收采集器，按地址去重）；出错时记下原因并停止。 */
internal fun startScan(
    scanner: BluetoothScanner,
    errorState: MutableState<String?>,
    devices: SnapshotStateList<BtDevice>,
    scanningState: MutableState<Boolean>,
) {
    // The previous error is cleared and the scanning flag is raised before the scan starts.
    // onError lowers the flag again, so the dialog stops showing that it is searching.
    errorState.value = null
    scanningState.value = true
    scanner.startLeScan(
        onFound = { devices.mergeScanResult(it) },
        onError = {
            errorState.value = it
            scanningState.value = false
        },
    )
}

/** 蓝牙设备选择：已配对的采集器先列出，打开即扫描，离开时停止扫描；[preferredAddress]（上次）排前。 */
@Composable
internal fun BluetoothPickerDialog(
    scanner: BluetoothScanner,
    preferredAddress: String,
    onDismiss: () -> Unit,
    onPick: (BtDevice) -> Unit,
) {
    // Bonded devices are added only once, when the list is first remembered. Later scan results
    // are merged into the same list.
    val devices = remember { mutableStateListOf<BtDevice>().apply { addAll(scanner.bondedDevices()) } }
    val scanning = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on scanner: the scan starts when the dialog enters composition. The returned
    // BluetoothScanDisposable runs when the dialog leaves or the scanner changes.
    DisposableEffect(scanner) {
        startScan(scanner, error, devices, scanning)
        BluetoothScanDisposable(scanner)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择蓝牙设备") },
        text = {
            Column {
                error.value?.let { Text(it, color = Danger, style = MaterialTheme.typography.labelSmall) }
                // The empty hint follows the scanning flag. It says the search is running while
                // scanning, and that nothing was found otherwise.
                if (devices.isEmpty()) EmptyHint(if (scanning.value) "正在搜索附近的采集器…" else "没有找到采集器")
                LazyColumn(
                    Modifier.heightIn(max = 320.dp),
                    content = BluetoothDeviceList(devices.orderedForPick(preferredAddress), preferredAddress, scanner, onPick, scanning),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = BluetoothToggleScanAction(scanner, scanning, error, devices), content = BluetoothScanButtonLabel(scanning))
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 蓝牙设备一行：名称（上次用过的加标签）、地址与信号；不在射程内的地址标红。 */
@Composable
internal fun BtPickRow(device: BtDevice, preferred: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(device.title, fontWeight = if (preferred) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
            if (preferred) {
                Spacer(Modifier.width(6.dp))
                SmallTag("上次", Teal)
            }
        }
        // RSSI and the bonded mark are joined with " · ". For example, rssi -60 on a bonded device
        // gives "-60 dBm · 已配对"; with neither, only the address is shown.
        val state = listOfNotNull(device.rssi?.let { "$it dBm" }, "已配对".takeIf { device.bonded }).joinToString(" · ")
        Text(
            if (state.isEmpty()) device.address else "${device.address} · $state",
            style = MonoText,
            color = if (device.online) MutedInk else OfflineRed,
        )
    }
}
