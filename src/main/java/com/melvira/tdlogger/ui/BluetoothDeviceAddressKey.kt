/*
 * Keys each Bluetooth device by its address, so a row keeps its identity when the list order
 * changes.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.bt.BtDevice

internal object BluetoothDeviceAddressKey : (BtDevice) -> Any {
    override fun invoke(d: BtDevice) = d.address
}
