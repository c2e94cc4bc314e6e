/*
 * Row click action that passes its captured USB probe to onPick.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.usb.UsbProbe

internal class UsbPickAction(private val onPick: (UsbProbe) -> Unit, private val device: UsbProbe) : () -> Unit {
    override fun invoke() {
        onPick(device)
    }
}
