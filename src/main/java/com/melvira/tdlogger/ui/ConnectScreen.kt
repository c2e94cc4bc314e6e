/*
 * Composes the new-connection screen. It offers USB probes, a Bluetooth search button, a debug TCP
 * host-and-port form and a list of recent connections. Every path ends in the local connect
 * function. That function sets the connecting flag, waits for the session outcome, then either
 * saves the target as recent and calls onConnected, or shows the diagnostic message. The notice
 * and noticeOk states carry that message to the MessageBar at the top of the list. Bluetooth asks
 * for runtime permissions first and opens the picker only when every requested grant comes back
 * true.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.core.usb.UsbDevices
import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.ui.theme.MonoText
import com.melvira.tdlogger.ui.theme.MutedInk
import kotlinx.coroutines.launch

/**
 * 新建连接：选 USB 串口、蓝牙设备，或填调试 TCP 的主机与端口，也可点最近用过的连接。
 * 连上后进入主界面，在那里可「加入通讯录」。
 */
@Composable
fun ConnectScreen(container: AppContainer, onBack: () -> Unit, onConnected: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = container.session
    val notice = remember { mutableStateOf("") }
    val noticeOk = remember { mutableStateOf(true) }
    var connecting by remember { mutableStateOf(false) }
    // listUsbProbes runs once, on first composition. After that, only the refresh button changes
    // the list, and it keeps the host-support flag from that first read.
    var usb by remember { mutableStateOf(UsbProbes(listUsbProbes(context), UsbDevices.hostSupported(context))) }
    val host = remember { DebugHostState() }
    val port = remember { DebugPortState() }
    // Recents are read once and kept. A target saved by connect is not added to this list while
    // the screen stays shown.
    val recents = remember { container.profiles.recents() }
    var btOpen by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.isNotEmpty() && grants.values.all { it }) btOpen = true
        else report(notice, noticeOk, "未获得蓝牙权限，无法搜索设备", false)
    }
    BackHandler(onBack = onBack)

    // 连上就记进最近连接并进入主界面；失败留在本页显示原因。
    fun connect(target: LinkTarget) {
        // The flag is set before launching, so the buttons disable at once. It is cleared when the
        // outcome arrives, whether the attempt succeeded or failed.
        connecting = true
        scope.launch {
            session.connect(target)
            val state = ConnectOutcome(session)(this)
            connecting = false
            if (state == TransportState.CONNECTED) {
                // Only targets that reached CONNECTED are saved as recent.
                container.profiles.saveRecent(target)
                onConnected()
            } else {
                report(notice, noticeOk, session.withDiagnostics(session.status.value), false)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("新建连接", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (notice.value.isNotEmpty()) item { MessageBar(notice.value, noticeOk.value) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SectionHeader("USB 串口")
                        Text(usb.selectedLabel(null), color = MutedInk, style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = { usb = usb.copy(list = listUsbProbes(context)) }) { Text("刷新") }
                }
            }
            items(
                usb.list.size,
                UsbKeyByIndex(UsbDeviceNameKey, usb.list),
                UsbContentTypeByIndex(UsbNullContentType, usb.list),
                UsbDeviceListItem(usb.list) { probe ->
                    if (!connecting) connect(LinkTarget(LinkKind.USB, "USB 串口 · ${probe.chip}", probe.deviceName))
                },
            )
            item {
                SectionHeader("蓝牙")
                OutlinedButton(enabled = !connecting, onClick = {
                    val missing = missingBluetoothPermissions(context)
                    if (missing.isEmpty()) btOpen = true else permissionLauncher.launch(missing)
                }) { Text("搜索蓝牙设备") }
            }
            item {
                SectionHeader("调试 TCP")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Host input is trimmed on every edit, so leading and trailing spaces never
                    // reach the target.
                    OutlinedTextField(host.value, { host.value = it.trim() }, Modifier.weight(2f), label = { Text("主机") }, singleLine = true)
                    OutlinedTextField(
                        port.value, { port.value = it.filter(Char::isDigit).take(5) }, Modifier.weight(1f),
                        label = { Text("端口") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                val portNo = port.value.toIntOrNull()
                Button(
                    onClick = { connect(LinkTarget(LinkKind.DEBUG_TCP, "${host.value}:${port.value}", host.value, portNo ?: 0)) },
                    enabled = !connecting && host.value.isNotEmpty() && portNo != null,
                    content = ConnectingLabel(connecting),
                )
            }
            // The header appears only when there is at least one recent target.
            if (recents.isNotEmpty()) item { SectionHeader("最近连接") }
            items(recents) { target ->
                Column(Modifier.fillMaxWidth().clickable(enabled = !connecting) { connect(target) }.padding(vertical = 6.dp)) {
                    Text(target.displayName, style = MaterialTheme.typography.bodyMedium)
                    Text("${target.kind.label} · ${target.endpoint}", color = MutedInk, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    if (btOpen) {
        // An empty preferredAddress is passed, so no device in the picker is treated as last used.
        BluetoothPickerDialog(container.scanner, "", onDismiss = { btOpen = false }) { picked ->
            btOpen = false
            connect(LinkTarget(LinkKind.BT_BLE, picked.title, picked.address))
        }
    }
}

/** USB 串口一行：芯片名、VID:PID 与设备名；能识别为串口的才可连接。 */
@Composable
internal fun UsbDeviceRow(probe: UsbProbe, onConnect: (UsbProbe) -> Unit) {
    // The row is listed for every probe, but its connect button is enabled only when the probe is
    // marked usable.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(probe.title, style = MaterialTheme.typography.bodyMedium)
            Text(probe.subtitle, style = MonoText, color = MutedInk)
        }
        TextButton(onClick = UsbPickAction(onConnect, probe), enabled = probe.usable) { Text("连接") }
    }
}
