/*
 * Builds the main logging screen from the session's state, status and transport flows: a top row
 * with the link status and actions, a bottom bar of MainTab buttons driving a horizontal pager,
 * and one tab composable per page. A handful of remembered flags decide what is drawn. While
 * downloadOpen is set the whole screen is swapped for DownloadScreen. Otherwise the exit
 * confirmation, the join dialog and the disconnected banner are layered over the Scaffold. The
 * join dialog's answer becomes a DeviceConfig registered through container.stations, and
 * stateColor tints the status text.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.data.DeviceChannel
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal
import kotlinx.coroutines.launch
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.size

/** Main UI: status strip on top, tab pager in the middle, tab bar at the bottom. */
@Composable
fun MainScreen(
    container: AppContainer,
    programMemory: ProgramTabMemory,
    onExit: () -> Unit,
    onSettings: () -> Unit,
    onFirmware: () -> Unit,
    onDataFiles: (String) -> Unit,
) {
    // Each collected flow recomposes the screen on change; transport may be null, so every use of
    // it below goes through safe calls.
    val session = container.session
    val state by session.state.collectAsState()
    val status by session.status.collectAsState()
    val transport by session.transport.collectAsState()
    val scope = rememberCoroutineScope()
    // Per-tab state holders, kept across pager page changes.
    val dataMemory = remember { DataTabMemory() }
    val deviceMemory = remember { DeviceTabMemory() }
    // These three holders use plain remember, and programMemory comes from the caller instead, so
    // only the program tab's holder can outlive MainScreen leaving composition.
    val filesMemory: FilesTabMemory = remember { FilesTabMemory() }

    val tabs = MainTab.entries
    // startTab mirrors the pager page into saved state, so a recreated screen reopens on the last
    // tab; the initial value comes from TabState.
    var startTab by rememberSaveable(init = TabState)
    // initialPage is read only when the pager state is first created; later changes to startTab do
    // not move the pager.
    val pager = rememberPagerState(initialPage = startTab, pageCount = { tabs.size })
    // Runs again on every settled page change, e.g. tapping tab 3 ends with startTab = 3 after the
    // scroll animation moves currentPage there.
    LaunchedEffect(pager.currentPage) {
        startTab = pager.currentPage
    }
    // Null when there is no transport or it has no link; the Data, Files and Terminal tabs receive
    // it as is.
    val kind = transport?.link?.kind
    val stations by container.stations.stations.collectAsState()

    // currentPage flips as a swipe passes the halfway point, so the tab bar highlight changes
    // before the scroll ends.
    val currentTab = tabs[pager.currentPage]
    // Plain remember, not saveable; after recreation the state effect below sets it again from the
    // current transport state.
    var dropped by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }

    var downloadOpen by remember { mutableStateOf(false) }
    var downloadTable by remember { mutableStateOf<String?>(null) }
    var joinOpen by remember { mutableStateOf(false) }
    // Null whenever there is no link, which hides the join button in the top row.
    val joinable = transport?.link?.let { DeviceChannel.of(it.kind) }

    // The download screen replaces the main screen while open.
    if (downloadOpen) {
        // onNavigateToFiles only forwards the path; downloadOpen stays true, so the caller's
        // navigation is what leaves this view.
        DownloadScreen(
            container = container,
            table = downloadTable,
            onBack = { downloadOpen = false },
            onNavigateToFiles = { path -> onDataFiles(path) },
        )
        // Returning here keeps every remember call above it alive, so tab memories, pager position
        // and flags survive the download screen. The BackHandler and effects below leave
        // composition meanwhile and start again when it closes.
        return
    }

    // A back press asks for confirmation before leaving.
    BackHandler { confirmExit = true }
    // Reached from either the back press or the top-bar exit button; only the confirm button calls
    // container.exit() and then onExit(), in that order.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmExit = false
                    container.exit()
                    onExit()
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text("取消") } },
            title = { Text("退出采集？") },
            text = { Text("将断开设备并结束当前会话。") },
        )
    }

    // Show the disconnected banner once the transport drops; clear it on reconnect.
    LaunchedEffect(state) {
        // CONNECTING changes nothing, so CONNECTED → FAILED → CONNECTING keeps the banner up until
        // CONNECTED arrives. A screen first composed in IDLE shows the banner at once.
        if (state == TransportState.FAILED || state == TransportState.IDLE) dropped = true
        if (state == TransportState.CONNECTED) dropped = false
    }

    // Registers the connected logger in the station directory.
    if (joinOpen) {
        // The link is read again at dialog time; if it is gone, nothing is drawn but joinOpen
        // stays true, so the dialog returns once a joinable link reappears.
        val current = transport?.link
        if (current != null && joinable != null) {
            // The MQTT and comm credentials come from container.profiles at confirm time, not from
            // the dialog; the endpoint is the live link's address.
            JoinDirectoryDialog(
                suggestedName = current.displayName,
                knownStations = stations.map { it.name },
                onDismiss = { joinOpen = false },
                onConfirm = { name, stationName, modelKey ->
                    val config =
                        DeviceConfig(
                            channel = joinable,
                            endpoint = current.address,
                            mqttUsername = container.profiles.cloudUser,
                            mqttPassword = container.profiles.cloudPassword,
                            password = container.profiles.cloudCommPassword,
                        )
                    container.stations.registerSession(stationName, name, modelKey, config)?.let { reg ->
                        container.activeDevice = reg
                        // If registerSession yields null, the active device and station are left
                        // as they were, but the dialog still closes. The station name is looked up
                        // by the new device's id and may be null.
                        container.activeStationName = container.stations.stationOfDevice(reg.id)?.name
                    }
                    joinOpen = false
                },
            )
        }
    }

    // Top bar holds status and actions, bottom bar the tab buttons, and the content area stacks
    // the banner above the pager.
    Scaffold(
        topBar = {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows "name · status" when a link exists, otherwise the status alone,
                    // weighted to push the buttons to the right edge.
                    Text(
                        transport?.link?.displayName?.let { "$it · $status" } ?: status,
                        modifier = Modifier.weight(1f),
                        color = stateColor(state),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (joinable != null) {
                        TextButton(onClick = { joinOpen = true }) { Text("加入通讯录") }
                    }
                    // Settings is delegated straight to the caller with no confirmation or session
                    // change.
                    TextButton(onClick = onSettings) { Text("设置") }
                    // Like the back press, leaving asks first and then calls container.exit().
                    TextButton(onClick = { confirmExit = true }) { Text("退出") }
                }
            }
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Buttons follow MainTab.entries order, so index i here matches pager page i
                    // and the when below.
                    tabs.forEachIndexed { i, tab ->
                        TextButton(
                            onClick = { scope.launch { pager.animateScrollToPage(i) } },
                            modifier = Modifier.weight(1f),
                        ) {
                            // Selected tab gets Teal for both icon and label, the rest MutedInk.
                            val tint = if (tab == currentTab) Teal else MutedInk
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(painterResource(tab.icon), contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                                Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .imePadding(),
        ) {
            // The banner takes its own height and the pager's weight(1f) fills what remains.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                // The banner's button calls onExit directly, without the confirmation dialog and
                // without container.exit().
                if (dropped) DisconnectedBanner(onExit)
                // Pages are keyed by their index, which is stable because the tab list is the
                // fixed enum entries.
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    key = { it },
                ) { idx ->
                    when (tabs[idx]) {
                        MainTab.Data ->
                            DataTab(
                                container = container,
                                kind = kind,
                                memory = dataMemory,
                            )

                        MainTab.Device ->
                            DeviceTab(
                                container = container,
                                memory = deviceMemory,
                                onFirmware = onFirmware,
                            )

                        MainTab.Program ->
                            ProgramTab(
                                container = container,
                                memory = programMemory,
                            )

                        // Sets the table before opening so the next composition, taking the
                        // early-return branch, passes it to DownloadScreen.
                        MainTab.Files ->
                            FilesTab(
                                container = container,
                                kind = kind,
                                memory = filesMemory,
                                onDownloadTable = { table ->
                                    downloadTable = table
                                    downloadOpen = true
                                },
                            )

                        // The terminal tab is the only one with no memory holder, so none of its
                        // state is kept by this screen.
                        MainTab.Terminal -> TerminalTab(container = container, kind = kind)
                    }
                }
            }
        }
    }
}

/**
 * Dialog for joining the directory. Collects the device name (prefilled from the connected identity,
 * editable), the station to file it into (pick a known one or type a name), and the collector model
 * (DL800/DL300 → modelKey). The channel is known from the connected link.
 */
@Composable
private fun JoinDirectoryDialog(
    suggestedName: String,
    knownStations: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (name: String, station: String, modelKey: String) -> Unit,
) {
    // Seeded once from suggestedName; a later change to that argument does not reach an open
    // dialog.
    var name by remember { mutableStateOf(suggestedName) }
    // Starts empty, so confirm stays disabled until a station is typed or picked. Whitespace-only
    // names are blocked too, though values are passed on untrimmed.
    var station by remember { mutableStateOf("") }
    // Pairs are modelKey to display label; the first pair's key is the default selection.
    val collectorModels = listOf("dl800" to "DL800", "dl300" to "DL300")
    var modelKey by remember { mutableStateOf(collectorModels.first().first) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name, station, modelKey) },
                enabled = name.isNotBlank() && station.isNotBlank(),
            ) { Text("加入通讯录") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("加入通讯录") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("设备名称") },
                    placeholder = { Text("如：1号炉-DL800") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = station,
                    onValueChange = { station = it },
                    label = { Text("站点") },
                    placeholder = { Text("输入站点名（不存在则新建）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // With no known stations the chip row is omitted and the name must be typed.
                if (knownStations.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // At most the first three stations in list order get chips; a chip is
                        // selected only when the typed text matches exactly, and tapping one
                        // overwrites the field.
                        knownStations.take(3).forEach { st ->
                            FilterChip(
                                selected = station == st,
                                onClick = { station = st },
                                label = { Text(st) },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("采集器型号", color = MutedInk, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Exactly one model chip is selected at a time because modelKey always holds
                    // one of the listed keys.
                    collectorModels.forEach { (key, label) ->
                        FilterChip(
                            selected = modelKey == key,
                            onClick = { modelKey = key },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    )
}

/** Full-width "连接已断开" banner with a back action. */
@Composable
private fun DisconnectedBanner(onBack: () -> Unit) {
    // Danger at 10% alpha gives the tinted background, while the text uses full Danger.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Danger.copy(alpha = 0.1f))
                .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("连接已断开", modifier = Modifier.weight(1f), color = Danger, style = MaterialTheme.typography.labelSmall)
        TextButton(onClick = onBack) {
            Text("返回", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Color for a transport health state. */
internal fun stateColor(state: TransportState): Color =
    when (state) {
        // The when is an expression over TransportState, so a new state needs its own branch here
        // to keep it exhaustive.
        TransportState.CONNECTED -> Teal
        TransportState.CONNECTING -> Color(0xFFE0A100)
        TransportState.FAILED -> Danger
        TransportState.IDLE -> MutedInk
    }
