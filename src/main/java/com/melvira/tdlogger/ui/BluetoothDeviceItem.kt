/*
 * Builds the content for one device row from its index. The row is marked preferred when the
 * device address matches preferredAddress with case ignored, so "aa:bb" matches "AA:BB". Tapping
 * the row runs an action that stops scanning before the device is picked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.core.bt.BtDevice

internal fun BluetoothDeviceItem(
    items: List<BtDevice>,
    preferredAddress: String,
    scanner: BluetoothScanner,
    onPick: (BtDevice) -> Unit,
    scanningState: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val d = items[index]
        BtPickRow(
            d,
            d.address.equals(preferredAddress, ignoreCase = true),
            BluetoothPickDeviceAction(scanner, onPick, d, scanningState),
        )
}
