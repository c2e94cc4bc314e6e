package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melvira.tdlogger.core.firmware.FlashLevel
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.UsbSerialTransport
import com.melvira.tdlogger.core.usb.UsbDevices
import com.melvira.tdlogger.core.usb.UsbProbe
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun readFirmware(context: Context, uri: Uri): Pair<String, ByteArray> {
    // Name lookup failures fall back to a default name, but an unreadable stream throws
    // IOException.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: "固件文件.bin"
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("无法读取该文件")
    return name to bytes
}

internal fun normalizeModel(raw: String?): String? {
    // Blank or null input becomes null.
    return raw?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
}

/**
 * 取「刷机用的 USB 串口」：
 * - 预选仍插着（按设备名）→ 用它；
 * - 否则只插着一个设备 → 用它；
 * - 否则 CP210x（VID 0x10C4）正好一枚 → 用它；
 * - 都不唯一就返回 null。
 * 未获授权时只记一条警告，仍返回串口。
 */
internal suspend fun openUsbTransport(
    context: Context,
    preferred: String,
    log: (FlashLevel, String) -> Unit,
): Transport? {
    val devs = withContext(Dispatchers.IO) { UsbDevices.list(context) }
    val still = preferred.takeIf { it.isNotEmpty() }
        ?.let { name -> devs.firstOrNull { it.deviceName == name } }
    // 0x10C4：Silicon Labs（CP210x）
    val silicon = devs.filter { it.vendorId == 0x10C4 }
    // Tried in order: the still-attached preferred device, the only attached device, then the only
    // CP210x; several candidates with no unique match give null.
    val picked: UsbProbe = still
        ?: devs.singleOrNull()
        ?: silicon.singleOrNull()
        ?: return null
    // Logged only when auto-picked, noting when the preferred device has gone.
    if (still == null) {
        log(
            FlashLevel.INFO,
            "开串口 ${picked.chip} · ${picked.deviceName.substringAfterLast('/')}" +
                if (preferred.isNotEmpty()) "（原先选的 $preferred 已不在）" else "",
        )
    }
    // Missing permission only logs a warning; the transport is still returned, so sending waits on
    // the user allowing access.
    if (!UsbDevices.hasPermission(context, picked.deviceName)) {
        log(FlashLevel.WARN, "等待在系统弹窗中点击「允许」，未获得授权前无法发送数据")
    }
    return UsbSerialTransport(
        context,
        LinkTarget(LinkKind.USB, "USB 串口 · ${picked.chip} · 921600 8N1", picked.deviceName),
    )
}
