package com.melvira.tdlogger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.data.Station
import com.melvira.tdlogger.ui.theme.ChannelTone
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.paint

/**
 * 首页：站点通讯录。每个站点一张卡片（可收起），卡片菜单可添加设备、编辑或删除站点；
 * 设备行可连接、配置、改名、移到别的站点或删除。顶部进入新建连接、固件升级、程序编辑、串口调试、本地数据与设置。
 */
@Composable
fun StationsScreen(
    container: AppContainer,
    onAddStation: () -> Unit,
    onOpenStation: () -> Unit,
    onOpenFirmware: () -> Unit,
    onOpenProgram: () -> Unit,
    onOpenSerial: () -> Unit,
    onOpenLocalData: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val store = container.stations
    val stations by store.stations.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notice = remember { mutableStateOf("") }
    val noticeOk = remember { mutableStateOf(true) }
    val closed = remember { mutableStateOf(setOf<String>()) }
    val confirmDelete = remember { mutableStateOf<Pair<String, String>?>(null) }
    val editing = remember { mutableStateOf<Pair<Station, DeviceEntry?>?>(null) }
    val editingStation = remember { mutableStateOf<Station?>(null) }
    val movingDevice = remember { mutableStateOf<DeviceEntry?>(null) }
    val renameDeviceTarget = remember { mutableStateOf<DeviceEntry?>(null) }
    val connectingId = remember { mutableStateOf<String?>(null) }
    val usbPickerFor = remember { mutableStateOf<Pair<DeviceEntry, List<UsbProbe>>?>(null) }
    val btPickerFor = remember { mutableStateOf<DeviceEntry?>(null) }
    val pendingBt = remember { mutableStateOf<DeviceEntry?>(null) }

    // 蓝牙权限的结果：全部同意才打开设备列表。
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val device = pendingBt.value ?: return@rememberLauncherForActivityResult
        pendingBt.value = null
        if (grants.isNotEmpty() && grants.values.all { it }) btPickerFor.value = device
        else report(notice, noticeOk, "未获得蓝牙权限，无法搜索设备", false)
    }
    val onConnect = ConnectDeviceHandler(
        permissionLauncher, notice, noticeOk, container, scope, connectingId, onOpenStation,
        context, usbPickerFor, btPickerFor, pendingBt,
    )

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("站点", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = "设置") }
        }
        FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistChip(onClick = onAddStation, label = { Text("新建连接") })
            AssistChip(onClick = onOpenFirmware, label = { Text("固件升级") })
            AssistChip(onClick = onOpenProgram, label = { Text("程序编辑") })
            AssistChip(onClick = onOpenSerial, label = { Text("串口调试") })
            AssistChip(onClick = onOpenLocalData, label = { Text("本地数据") })
        }
        if (notice.value.isNotEmpty()) Box(Modifier.padding(horizontal = 12.dp)) { MessageBar(notice.value, noticeOk.value) }
        if (stations.isEmpty()) {
            EmptyHint("通讯录还没有站点。点「新建连接」连上采集器后，在主界面「加入通讯录」。")
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(stations, key = StationIdSelector) { station ->
                StationCard(
                    station = station,
                    open = station.id !in closed.value,
                    connectingId = connectingId.value,
                    onToggle = ToggleStationClosed(station, closed),
                    onAddDevice = AddDeviceHandler(station, editing),
                    onEditStation = EditStationHandler(station, editingStation),
                    onDeleteStation = ConfirmDeleteStationHandler(station, confirmDelete),
                    onConnect = onConnect,
                    onConfigure = DeviceEditHandler(station, editing),
                    onRenameDevice = RenameDeviceHandler(renameDeviceTarget),
                    onMoveDevice = MoveDeviceHandler(movingDevice),
                    onDeleteDevice = ConfirmDeleteDeviceHandler(confirmDelete),
                )
            }
        }
    }

    // 新增（device 为 null）或配置一台设备。
    editing.value?.let { (station, device) ->
        DeviceConfigDialog(
            stationName = station.name,
            initial = device,
            defaultMqttUser = container.profiles.cloudUser,
            defaultMqttPassword = container.profiles.cloudPassword,
            onDismiss = { editing.value = null },
        ) { name, model, config ->
            if (device == null) store.addDevice(station.id, name, model, config)
            else {
                store.updateConfig(device.id, config, model)
                store.renameDevice(device.id, name)
            }
            editing.value = null
        }
    }
    editingStation.value?.let { station ->
        StationDialog(
            station = station,
            onDismiss = { editingStation.value = null },
            otherNames = stations.filter { it.id != station.id }.map { it.name },
        ) { name, description, lat, lon, alt ->
            store.saveStation(station.id, name, description, lat, lon, alt)
            editingStation.value = null
        }
    }
    renameDeviceTarget.value?.let { device ->
        NameDialog("设备改名", "设备名称", device.name, emptyList(), onDismiss = { renameDeviceTarget.value = null }) {
            store.renameDevice(device.id, it)
            renameDeviceTarget.value = null
        }
    }
    movingDevice.value?.let { device ->
        val from = store.stationOfDevice(device.id)?.name
        NameDialog("移到站点", "站点（不存在则新建）", "", stations.map { it.name }.filter { it != from }, onDismiss = { movingDevice.value = null }) {
            store.moveDevice(device.id, it)
            movingDevice.value = null
        }
    }
    confirmDelete.value?.let { (id, name) ->
        // 站点与设备共用一个确认：按 id 认出是哪一种。
        val isStation = stations.any { it.id == id }
        DangerConfirmDialog(
            title = "删除「$name」？",
            message = if (isStation) "站点及其下全部设备将从通讯录中删除。" else "设备将从通讯录中删除。",
            confirmLabel = "删除",
            onDismiss = { confirmDelete.value = null },
            onConfirm = {
                if (isStation) store.deleteStation(id) else store.deleteDevice(id)
                confirmDelete.value = null
            },
        )
    }
    usbPickerFor.value?.let { (device, probes) ->
        AlertDialog(
            onDismissRequest = { usbPickerFor.value = null },
            title = { Text("选择串口设备") },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 320.dp),
                    content = UsbPickerListContent(probes, device.config.endpoint) { probe ->
                        usbPickerFor.value = null
                        linkDevice(notice, noticeOk, container, scope, connectingId, onOpenStation, device, LinkTarget(LinkKind.USB, device.name, probe.deviceName))
                    },
                )
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { usbPickerFor.value = null }) { Text("取消") } },
        )
    }
    btPickerFor.value?.let { device ->
        BluetoothPickerDialog(container.scanner, device.config.endpoint, onDismiss = { btPickerFor.value = null }) { picked ->
            btPickerFor.value = null
            linkDevice(notice, noticeOk, container, scope, connectingId, onOpenStation, device, LinkTarget(LinkKind.BT_BLE, device.name, picked.address))
        }
    }
}

/** 一个站点：标题行点按收起/展开，右侧菜单；展开时列出设备。 */
@Composable
private fun StationCard(
    station: Station,
    open: Boolean,
    connectingId: String?,
    onToggle: () -> Unit,
    onAddDevice: () -> Unit,
    onEditStation: () -> Unit,
    onDeleteStation: () -> Unit,
    onConnect: (DeviceEntry) -> Unit,
    onConfigure: (DeviceEntry) -> Unit,
    onRenameDevice: (DeviceEntry) -> Unit,
    onMoveDevice: (DeviceEntry) -> Unit,
    onDeleteDevice: (DeviceEntry) -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    val subtitle = listOf(station.locationLine, station.description, "${station.devices.size} 台设备").filter { it.isNotBlank() }.joinToString(" · ")
    SectionCard(
        title = station.name,
        modifier = Modifier.clickable(onClick = StationCardToggleAction(onToggle)),
        subtitle = subtitle,
        trailing = {
            Box {
                IconButton(onClick = StationCardOpenMenuAction(menu)) { Icon(Icons.Filled.MoreVert, contentDescription = "站点菜单") }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = StationCardCloseMenuAction(menu),
                    content = StationCardMenuContent(onAddDevice, onEditStation, onDeleteStation, menu),
                )
            }
        },
    ) {
        if (open) {
            station.devices.forEach { device ->
                DeviceRow(
                    device = device,
                    connecting = connectingId == device.id,
                    onConnect = StationCardConnectAction(onConnect, device),
                    onConfigure = StationCardConfigureAction(onConfigure, device),
                    onRename = StationCardRenameDeviceAction(onRenameDevice, device),
                    onMove = StationCardMoveDeviceAction(onMoveDevice, device),
                    onDelete = StationCardDeleteDeviceAction(onDeleteDevice, device),
                )
            }
            if (station.devices.isEmpty()) TextButton(onClick = StationCardAddDeviceAction(onAddDevice)) { Text("添加设备") }
        }
    }
}

/** 一台设备：名称、型号与连接方式，「连接」按钮和行菜单。 */
@Composable
private fun DeviceRow(
    device: DeviceEntry,
    connecting: Boolean,
    onConnect: () -> Unit,
    onConfigure: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    val channel = device.config.channel
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(device.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SmallTag(channel.label, ChannelTone.of(channel).paint().ink)
                val used = if (device.lastUsed > 0) " · 上次 ${fileTime(device.lastUsed)}" else ""
                Text(device.model.uppercase() + used, color = MutedInk, style = MaterialTheme.typography.labelSmall)
            }
        }
        Button(onClick = onConnect, enabled = !connecting, content = ConnectingLabel(connecting))
        Box {
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "设备菜单") }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(text = { Text("配置") }, onClick = DeviceRowConfigureAction(onConfigure, menu))
                DropdownMenuItem(text = { Text("改名") }, onClick = DeviceRowRenameAction(onRename, menu))
                DropdownMenuItem(text = { Text("移到站点") }, onClick = DeviceRowMoveAction(onMove, menu))
                DropdownMenuItem(text = { Text("删除") }, onClick = DeviceRowDeleteAction(onDelete, menu))
            }
        }
    }
}

/** 输入一个名字（可点选 [choices] 之一）后确认。 */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    initial: String,
    choices: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(label) }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    choices.forEach { c -> FilterChip(selected = name.value == c, onClick = { name.value = c }, label = { Text(c) }) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.value.trim()) }, enabled = name.value.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
