/*
 * Holds the detected USB probes and whether USB host mode is available, and builds the label for
 * the current selection.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.usb.UsbProbe

internal data class UsbProbes(val list: List<UsbProbe>, val hostSupported: Boolean) {

    fun selectedLabel(selected: String?): String {
        val p = list.firstOrNull { it.deviceName == selected }
        // A matching probe wins; otherwise missing host support is reported before an empty list,
        // so devices without OTG never get the empty-list text.
        return when {
            p != null -> "${p.title} · ${p.portCount} 个串口"
            !hostSupported -> "本机不支持 USB 主机（OTG）"
            list.isEmpty() -> "没有检测到 USB 串口设备"
            else -> "选择串口设备"
        }
    }
}
