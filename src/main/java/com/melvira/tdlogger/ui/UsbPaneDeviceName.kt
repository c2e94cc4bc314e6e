package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.usb.UsbProbe

// ─── USB 设备列表 ──────────────────────────────────────────────────────────────
internal object UsbPaneDeviceName : (UsbProbe) -> Any {
    /**
     * Used as the lazy list key, so each deviceName must be unique among listed probes.
     */
    override fun invoke(probe: UsbProbe): Any = probe.deviceName
}
