package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.usb.UsbProbe

// ─── USB 设备列表 ──────────────────────────────────────────────────────────────

/** LazyColumn `items` key：按设备名区分。 */
internal object UsbDeviceNameSelector : (UsbProbe) -> Any {
    /**
     * LazyColumn keys must be unique, so two probes sharing a deviceName would clash.
     */
    override fun invoke(probe: UsbProbe): Any = probe.deviceName
}
