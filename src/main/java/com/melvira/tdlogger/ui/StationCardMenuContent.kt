package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Station card overflow menu: add device, edit station, delete station; each item closes the menu first.
internal class StationCardMenuContent(private val onAddDevice: () -> Unit, private val onEditStation: () -> Unit, private val onDeleteStation: () -> Unit, private val menu: MutableState<Boolean>) : (ColumnScope, Composer, Int) -> Unit { override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Remembered per callback, so recomposition reuses this action until onAddDevice changes
        // identity. The menu state is not part of the key.
        DropdownMenuItem(
            text = ComposableSingletonsStationsScreen.lambda9,
            onClick = remember(onAddDevice) { StationCardMenuAddDeviceAction(onAddDevice, menu) },
        )
        // Same keying: a new action is built only when onEditStation changes.
        DropdownMenuItem(
            text = ComposableSingletonsStationsScreen.lambda10,
            onClick = remember(onEditStation) { StationCardMenuEditStationAction(onEditStation, menu) },
        )
        // Rebuilt only when onDeleteStation changes, and shares the same menu state.
        DropdownMenuItem(
            text = ComposableSingletonsStationsScreen.lambda11,
            onClick = remember(onDeleteStation) { StationCardMenuDeleteStationAction(onDeleteStation, menu) },
        )
    }
}
