package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.core.usb.UsbProbe

// ─── USB 设备列表 ──────────────────────────────────────────────────────────────

internal fun UsbDeviceListItem(
    items: List<UsbProbe>,
    onConnect: (UsbProbe) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        // The index comes from the lazy list, so items must be the list whose size was given as
        // the count, or this throws.
        val probe = items[index]
        UsbDeviceRow(probe, onConnect)
}
