package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.core.usb.UsbProbe

// ─── USB 设备列表 ──────────────────────────────────────────────────────────────
internal fun UsbPaneDeviceItem(
    items: List<UsbProbe>,
    onConnect: (UsbProbe) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        // Indexing requires items to match the count handed to the lazy list; a shorter list
        // throws here.
        val probe = items[index]
        UsbDeviceRow(probe, onConnect)
}
