/*
 * Fills a lazy column with one row per device, in the given order. It combines the index-based
 * key, content-type and row builders. Keys are device addresses, and every row has the same null
 * content type.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.bt.BluetoothScanner
import com.melvira.tdlogger.core.bt.BtDevice

internal class BluetoothDeviceList(
    private val ordered: List<BtDevice>,
    private val preferredAddress: String,
    private val scanner: BluetoothScanner,
    private val onPick: (BtDevice) -> Unit,
    private val scanningState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The row count, key lookup, content-type lookup and row builder all read the same ordered
        // list, so every index in range maps to the same device in each of them.
        lazyColumn.items(
            ordered.size,
            BluetoothKeyByIndex(BluetoothDeviceAddressKey, ordered),
            BluetoothContentTypeByIndex(BluetoothNullContentType, ordered),
            BluetoothDeviceItem(ordered, preferredAddress, scanner, onPick, scanningState),
        )
    }
}
