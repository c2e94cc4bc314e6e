package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Station card overflow menu: add device, edit station, delete station; each item closes the menu first.
internal fun StationCardMenuContent(onAddDevice: () -> Unit, onEditStation: () -> Unit, onDeleteStation: () -> Unit, menu: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
        // Remembered per callback, so recomposition reuses this action until onAddDevice changes
        // identity. The menu state is not part of the key.
        DropdownMenuItem(
            text = { Text("添加设备") },
            onClick = remember(onAddDevice) { StationCardMenuAddDeviceAction(onAddDevice, menu) },
        )
        // Same keying: a new action is built only when onEditStation changes.
        DropdownMenuItem(
            text = { Text("编辑站点") },
            onClick = remember(onEditStation) { StationCardMenuEditStationAction(onEditStation, menu) },
        )
        // Rebuilt only when onDeleteStation changes, and shares the same menu state.
        DropdownMenuItem(
            text = { Text("删除站点") },
            onClick = remember(onDeleteStation) { StationCardMenuDeleteStationAction(onDeleteStation, menu) },
        )
    }
