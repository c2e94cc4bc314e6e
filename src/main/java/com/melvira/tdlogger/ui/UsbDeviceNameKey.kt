/*
 * Keys each USB probe by its device name, so list rows keep their identity.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.usb.UsbProbe

internal object UsbDeviceNameKey : (UsbProbe) -> Any {
    override fun invoke(u: UsbProbe) = u.deviceName
}
