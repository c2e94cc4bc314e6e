/*
 * Wraps the configuration controls in a section card whose subtitle counts stations and their
 * devices, read from the current station list state.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.data.Station

/** 配置与迁移分区：站点/设备统计 + 导入导出。 */
@Composable
internal fun ConfigSectionItem(
    stationList: State<List<Station>>,
    container: AppContainer,
    context: Context,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    val stations = stationList.value.size
    // Devices are summed over every station, so stations with 2 and 3 devices give 5, and an empty
    // list shows 0 and 0.
    val devices = stationList.value.sumOf { it.devices.size }
    SectionCard(
        title = "配置与迁移",
        subtitle = "$stations 个站点 · $devices 台设备",
    ) {
        ConfigSectionContent(container, context, notice, noticeOk, importPicker)
    }
}
