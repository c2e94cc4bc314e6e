package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.data.Station

/** 打开编辑对话框编辑当前选中站点。 */
internal fun editStationAction(
    station: Station,
    editingStation: MutableState<Station?>,
): () -> Unit = {
    editingStation.value = station
}
